/*
 * Maps a raw UTC offset and a daylight-saving shift, observed at a given instant, back to a time
 * zone ID. A static, insertion-ordered set of candidate IDs is filled once when the class loads,
 * and findTimeZoneId reads it. The lookup first tests the device's default zone against both
 * offsets as of now. Only if that test fails, or the default ID is absent from the set, does it
 * walk the set in order. For each entry it checks the raw offset, then the daylight shift at the
 * given instant. The first zone matching both wins, and the device default ID is returned when
 * none does.
 */
package galralio;

import android.text.format.Time;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * All members are static, so the class holds no per-instance state and is used through timeZoneIds
 * and findTimeZoneId directly.
 */
public class TimeZones {
    /**
     * Label handed to Logger.error when an entry in timeZoneIds is not recognized by the
     * platform's TimeZone lookup during the scan.
     */
    private static String tag = TimeZones.class.getSimpleName();
    /**
     * Candidate IDs in the order findTimeZoneId scans them: LinkedHashSet keeps insertion order,
     * so earlier entries win when several zones share both offsets, and re-adding an ID already
     * present leaves its position unchanged. The set is public and mutable, so anything added or
     * removed elsewhere changes what the lookup can return. Its contains check also decides
     * whether the device default may be returned without a scan.
     */
    public static final Set<String> timeZoneIds = new LinkedHashSet<String>();

    static {
        // Entries are added in roughly alphabetical order ignoring case, mixing region/city IDs
        // with short and legacy aliases. Several aliases can share the same raw offset and
        // daylight rules, so this order, and nothing else, decides which of them findTimeZoneId
        // returns for a given pair of offsets.
        timeZoneIds.add("ACT");
        timeZoneIds.add("AET");
        timeZoneIds.add("Africa/Abidjan");
        timeZoneIds.add("Africa/Accra");
        timeZoneIds.add("Africa/Addis_Ababa");
        timeZoneIds.add("Africa/Algiers");
        timeZoneIds.add("Africa/Asmara");
        timeZoneIds.add("Africa/Asmera");
        timeZoneIds.add("Africa/Bamako");
        timeZoneIds.add("Africa/Bangui");
        timeZoneIds.add("Africa/Banjul");
        timeZoneIds.add("Africa/Bissau");
        timeZoneIds.add("Africa/Blantyre");
        timeZoneIds.add("Africa/Brazzaville");
        timeZoneIds.add("Africa/Bujumbura");
        timeZoneIds.add("Africa/Cairo");
        timeZoneIds.add("Africa/Casablanca");
        timeZoneIds.add("Africa/Ceuta");
        timeZoneIds.add("Africa/Conakry");
        timeZoneIds.add("Africa/Dakar");
        timeZoneIds.add("Africa/Dar_es_Salaam");
        timeZoneIds.add("Africa/Djibouti");
        timeZoneIds.add("Africa/Douala");
        timeZoneIds.add("Africa/El_Aaiun");
        timeZoneIds.add("Africa/Freetown");
        timeZoneIds.add("Africa/Gaborone");
        timeZoneIds.add("Africa/Harare");
        timeZoneIds.add("Africa/Johannesburg");
        timeZoneIds.add("Africa/Kampala");
        timeZoneIds.add("Africa/Khartoum");
        timeZoneIds.add("Africa/Kigali");
        timeZoneIds.add("Africa/Kinshasa");
        timeZoneIds.add("Africa/Lagos");
        timeZoneIds.add("Africa/Libreville");
        timeZoneIds.add("Africa/Lome");
        timeZoneIds.add("Africa/Luanda");
        timeZoneIds.add("Africa/Lubumbashi");
        timeZoneIds.add("Africa/Lusaka");
        timeZoneIds.add("Africa/Malabo");
        timeZoneIds.add("Africa/Maputo");
        timeZoneIds.add("Africa/Maseru");
        timeZoneIds.add("Africa/Mbabane");
        timeZoneIds.add("Africa/Mogadishu");
        timeZoneIds.add("Africa/Monrovia");
        timeZoneIds.add("Africa/Nairobi");
        timeZoneIds.add("Africa/Ndjamena");
        timeZoneIds.add("Africa/Niamey");
        timeZoneIds.add("Africa/Nouakchott");
        timeZoneIds.add("Africa/Ouagadougou");
        timeZoneIds.add("Africa/Porto-Novo");
        timeZoneIds.add("Africa/Sao_Tome");
        timeZoneIds.add("Africa/Timbuktu");
        timeZoneIds.add("Africa/Tripoli");
        timeZoneIds.add("Africa/Tunis");
        timeZoneIds.add("Africa/Windhoek");
        timeZoneIds.add("AGT");
        timeZoneIds.add("America/Adak");
        timeZoneIds.add("America/Anchorage");
        timeZoneIds.add("America/Anguilla");
        timeZoneIds.add("America/Antigua");
        timeZoneIds.add("America/Araguaina");
        timeZoneIds.add("America/Argentina/Buenos_Aires");
        timeZoneIds.add("America/Argentina/Catamarca");
        timeZoneIds.add("America/Argentina/ComodRivadavia");
        timeZoneIds.add("America/Argentina/Cordoba");
        timeZoneIds.add("America/Argentina/Jujuy");
        timeZoneIds.add("America/Argentina/La_Rioja");
        timeZoneIds.add("America/Argentina/Mendoza");
        timeZoneIds.add("America/Argentina/Rio_Gallegos");
        timeZoneIds.add("America/Argentina/Salta");
        timeZoneIds.add("America/Argentina/San_Juan");
        timeZoneIds.add("America/Argentina/San_Luis");
        timeZoneIds.add("America/Argentina/Tucuman");
        timeZoneIds.add("America/Argentina/Ushuaia");
        timeZoneIds.add("America/Aruba");
        timeZoneIds.add("America/Asuncion");
        timeZoneIds.add("America/Atikokan");
        timeZoneIds.add("America/Atka");
        timeZoneIds.add("America/Bahia");
        timeZoneIds.add("America/Barbados");
        timeZoneIds.add("America/Belem");
        timeZoneIds.add("America/Belize");
        timeZoneIds.add("America/Blanc-Sablon");
        timeZoneIds.add("America/Boa_Vista");
        timeZoneIds.add("America/Bogota");
        timeZoneIds.add("America/Boise");
        timeZoneIds.add("America/Buenos_Aires");
        timeZoneIds.add("America/Cambridge_Bay");
        timeZoneIds.add("America/Campo_Grande");
        timeZoneIds.add("America/Cancun");
        timeZoneIds.add("America/Caracas");
        timeZoneIds.add("America/Catamarca");
        timeZoneIds.add("America/Cayenne");
        timeZoneIds.add("America/Cayman");
        timeZoneIds.add("America/Chicago");
        timeZoneIds.add("America/Chihuahua");
        timeZoneIds.add("America/Coral_Harbour");
        timeZoneIds.add("America/Cordoba");
        timeZoneIds.add("America/Costa_Rica");
        timeZoneIds.add("America/Cuiaba");
        timeZoneIds.add("America/Curacao");
        timeZoneIds.add("America/Danmarkshavn");
        timeZoneIds.add("America/Dawson");
        timeZoneIds.add("America/Dawson_Creek");
        timeZoneIds.add("America/Denver");
        timeZoneIds.add("America/Detroit");
        timeZoneIds.add("America/Dominica");
        timeZoneIds.add("America/Edmonton");
        timeZoneIds.add("America/Eirunepe");
        timeZoneIds.add("America/El_Salvador");
        timeZoneIds.add("America/Ensenada");
        timeZoneIds.add("America/Fort_Wayne");
        timeZoneIds.add("America/Fortaleza");
        timeZoneIds.add("America/Glace_Bay");
        timeZoneIds.add("America/Godthab");
        timeZoneIds.add("America/Goose_Bay");
        timeZoneIds.add("America/Grand_Turk");
        timeZoneIds.add("America/Grenada");
        timeZoneIds.add("America/Guadeloupe");
        timeZoneIds.add("America/Guatemala");
        timeZoneIds.add("America/Guayaquil");
        timeZoneIds.add("America/Guyana");
        timeZoneIds.add("America/Halifax");
        timeZoneIds.add("America/Havana");
        timeZoneIds.add("America/Hermosillo");
        timeZoneIds.add("America/Indiana/Indianapolis");
        timeZoneIds.add("America/Indiana/Knox");
        timeZoneIds.add("America/Indiana/Marengo");
        timeZoneIds.add("America/Indiana/Petersburg");
        timeZoneIds.add("America/Indiana/Tell_City");
        timeZoneIds.add("America/Indiana/Vevay");
        timeZoneIds.add("America/Indiana/Vincennes");
        timeZoneIds.add("America/Indiana/Winamac");
        timeZoneIds.add("America/Indianapolis");
        timeZoneIds.add("America/Inuvik");
        timeZoneIds.add("America/Iqaluit");
        timeZoneIds.add("America/Jamaica");
        timeZoneIds.add("America/Jujuy");
        timeZoneIds.add("America/Juneau");
        timeZoneIds.add("America/Kentucky/Louisville");
        timeZoneIds.add("America/Kentucky/Monticello");
        timeZoneIds.add("America/Knox_IN");
        timeZoneIds.add("America/La_Paz");
        timeZoneIds.add("America/Lima");
        timeZoneIds.add("America/Los_Angeles");
        timeZoneIds.add("America/Louisville");
        timeZoneIds.add("America/Maceio");
        timeZoneIds.add("America/Managua");
        timeZoneIds.add("America/Manaus");
        timeZoneIds.add("America/Marigot");
        timeZoneIds.add("America/Martinique");
        timeZoneIds.add("America/Matamoros");
        timeZoneIds.add("America/Mazatlan");
        timeZoneIds.add("America/Mendoza");
        timeZoneIds.add("America/Menominee");
        timeZoneIds.add("America/Merida");
        timeZoneIds.add("America/Mexico_City");
        timeZoneIds.add("America/Miquelon");
        timeZoneIds.add("America/Moncton");
        timeZoneIds.add("America/Monterrey");
        timeZoneIds.add("America/Montevideo");
        timeZoneIds.add("America/Montreal");
        timeZoneIds.add("America/Montserrat");
        timeZoneIds.add("America/Nassau");
        timeZoneIds.add("America/New_York");
        timeZoneIds.add("America/Nipigon");
        timeZoneIds.add("America/Nome");
        timeZoneIds.add("America/Noronha");
        timeZoneIds.add("America/North_Dakota/Center");
        timeZoneIds.add("America/North_Dakota/New_Salem");
        timeZoneIds.add("America/Ojinaga");
        timeZoneIds.add("America/Panama");
        timeZoneIds.add("America/Pangnirtung");
        timeZoneIds.add("America/Paramaribo");
        timeZoneIds.add("America/Phoenix");
        timeZoneIds.add("America/Port-au-Prince");
        timeZoneIds.add("America/Port_of_Spain");
        timeZoneIds.add("America/Porto_Acre");
        timeZoneIds.add("America/Porto_Velho");
        timeZoneIds.add("America/Puerto_Rico");
        timeZoneIds.add("America/Rainy_River");
        timeZoneIds.add("America/Rankin_Inlet");
        timeZoneIds.add("America/Recife");
        timeZoneIds.add("America/Regina");
        timeZoneIds.add("America/Resolute");
        timeZoneIds.add("America/Rio_Branco");
        timeZoneIds.add("America/Rosario");
        timeZoneIds.add("America/Santa_Isabel");
        timeZoneIds.add("America/Santarem");
        timeZoneIds.add("America/Santiago");
        timeZoneIds.add("America/Santo_Domingo");
        timeZoneIds.add("America/Sao_Paulo");
        timeZoneIds.add("America/Scoresbysund");
        timeZoneIds.add("America/Shiprock");
        timeZoneIds.add("America/St_Barthelemy");
        timeZoneIds.add("America/St_Johns");
        timeZoneIds.add("America/St_Kitts");
        timeZoneIds.add("America/St_Lucia");
        timeZoneIds.add("America/St_Thomas");
        timeZoneIds.add("America/St_Vincent");
        timeZoneIds.add("America/Swift_Current");
        timeZoneIds.add("America/Tegucigalpa");
        timeZoneIds.add("America/Thule");
        timeZoneIds.add("America/Thunder_Bay");
        timeZoneIds.add("America/Tijuana");
        timeZoneIds.add("America/Toronto");
        timeZoneIds.add("America/Tortola");
        timeZoneIds.add("America/Vancouver");
        timeZoneIds.add("America/Virgin");
        timeZoneIds.add("America/Whitehorse");
        timeZoneIds.add("America/Winnipeg");
        timeZoneIds.add("America/Yakutat");
        timeZoneIds.add("America/Yellowknife");
        timeZoneIds.add("Antarctica/Casey");
        timeZoneIds.add("Antarctica/Davis");
        timeZoneIds.add("Antarctica/DumontDUrville");
        timeZoneIds.add("Antarctica/Mawson");
        timeZoneIds.add("Antarctica/McMurdo");
        timeZoneIds.add("Antarctica/Palmer");
        timeZoneIds.add("Antarctica/Rothera");
        timeZoneIds.add("Antarctica/South_Pole");
        timeZoneIds.add("Antarctica/Syowa");
        timeZoneIds.add("Antarctica/Vostok");
        timeZoneIds.add("Arctic/Longyearbyen");
        timeZoneIds.add("ART");
        timeZoneIds.add("Asia/Aden");
        timeZoneIds.add("Asia/Almaty");
        timeZoneIds.add("Asia/Amman");
        timeZoneIds.add("Asia/Anadyr");
        timeZoneIds.add("Asia/Aqtau");
        timeZoneIds.add("Asia/Aqtobe");
        timeZoneIds.add("Asia/Ashgabat");
        timeZoneIds.add("Asia/Ashkhabad");
        timeZoneIds.add("Asia/Baghdad");
        timeZoneIds.add("Asia/Bahrain");
        timeZoneIds.add("Asia/Baku");
        timeZoneIds.add("Asia/Bangkok");
        timeZoneIds.add("Asia/Beirut");
        timeZoneIds.add("Asia/Bishkek");
        timeZoneIds.add("Asia/Brunei");
        timeZoneIds.add("Asia/Calcutta");
        timeZoneIds.add("Asia/Choibalsan");
        timeZoneIds.add("Asia/Chongqing");
        timeZoneIds.add("Asia/Chungking");
        timeZoneIds.add("Asia/Colombo");
        timeZoneIds.add("Asia/Dacca");
        timeZoneIds.add("Asia/Damascus");
        timeZoneIds.add("Asia/Dhaka");
        timeZoneIds.add("Asia/Dili");
        timeZoneIds.add("Asia/Dubai");
        timeZoneIds.add("Asia/Dushanbe");
        timeZoneIds.add("Asia/Gaza");
        timeZoneIds.add("Asia/Harbin");
        timeZoneIds.add("Asia/Ho_Chi_Minh");
        timeZoneIds.add("Asia/Hong_Kong");
        timeZoneIds.add("Asia/Hovd");
        timeZoneIds.add("Asia/Irkutsk");
        timeZoneIds.add("Asia/Istanbul");
        timeZoneIds.add("Asia/Jakarta");
        timeZoneIds.add("Asia/Jayapura");
        timeZoneIds.add("Asia/Jerusalem");
        timeZoneIds.add("Asia/Kabul");
        timeZoneIds.add("Asia/Kamchatka");
        timeZoneIds.add("Asia/Karachi");
        timeZoneIds.add("Asia/Kashgar");
        timeZoneIds.add("Asia/Kathmandu");
        timeZoneIds.add("Asia/Katmandu");
        timeZoneIds.add("Asia/Kolkata");
        timeZoneIds.add("Asia/Krasnoyarsk");
        timeZoneIds.add("Asia/Kuala_Lumpur");
        timeZoneIds.add("Asia/Kuching");
        timeZoneIds.add("Asia/Kuwait");
        timeZoneIds.add("Asia/Macao");
        timeZoneIds.add("Asia/Macau");
        timeZoneIds.add("Asia/Magadan");
        timeZoneIds.add("Asia/Makassar");
        timeZoneIds.add("Asia/Manila");
        timeZoneIds.add("Asia/Muscat");
        timeZoneIds.add("Asia/Nicosia");
        timeZoneIds.add("Asia/Novokuznetsk");
        timeZoneIds.add("Asia/Novosibirsk");
        timeZoneIds.add("Asia/Omsk");
        timeZoneIds.add("Asia/Oral");
        timeZoneIds.add("Asia/Phnom_Penh");
        timeZoneIds.add("Asia/Pontianak");
        timeZoneIds.add("Asia/Pyongyang");
        timeZoneIds.add("Asia/Qatar");
        timeZoneIds.add("Asia/Qyzylorda");
        timeZoneIds.add("Asia/Rangoon");
        timeZoneIds.add("Asia/Riyadh");
        timeZoneIds.add("Asia/Saigon");
        timeZoneIds.add("Asia/Sakhalin");
        timeZoneIds.add("Asia/Samarkand");
        timeZoneIds.add("Asia/Seoul");
        timeZoneIds.add("Asia/Shanghai");
        timeZoneIds.add("Asia/Singapore");
        timeZoneIds.add("Asia/Taipei");
        timeZoneIds.add("Asia/Tashkent");
        timeZoneIds.add("Asia/Tbilisi");
        timeZoneIds.add("Asia/Tehran");
        timeZoneIds.add("Asia/Tel_Aviv");
        timeZoneIds.add("Asia/Thimbu");
        timeZoneIds.add("Asia/Thimphu");
        timeZoneIds.add("Asia/Tokyo");
        timeZoneIds.add("Asia/Ujung_Pandang");
        timeZoneIds.add("Asia/Ulaanbaatar");
        timeZoneIds.add("Asia/Ulan_Bator");
        timeZoneIds.add("Asia/Urumqi");
        timeZoneIds.add("Asia/Vientiane");
        timeZoneIds.add("Asia/Vladivostok");
        timeZoneIds.add("Asia/Yakutsk");
        timeZoneIds.add("Asia/Yekaterinburg");
        timeZoneIds.add("Asia/Yerevan");
        timeZoneIds.add("AST");
        timeZoneIds.add("Atlantic/Azores");
        timeZoneIds.add("Atlantic/Bermuda");
        timeZoneIds.add("Atlantic/Canary");
        timeZoneIds.add("Atlantic/Cape_Verde");
        timeZoneIds.add("Atlantic/Faeroe");
        timeZoneIds.add("Atlantic/Faroe");
        timeZoneIds.add("Atlantic/Jan_Mayen");
        timeZoneIds.add("Atlantic/Madeira");
        timeZoneIds.add("Atlantic/Reykjavik");
        timeZoneIds.add("Atlantic/South_Georgia");
        timeZoneIds.add("Atlantic/St_Helena");
        timeZoneIds.add("Atlantic/Stanley");
        timeZoneIds.add("Australia/ACT");
        timeZoneIds.add("Australia/Adelaide");
        timeZoneIds.add("Australia/Brisbane");
        timeZoneIds.add("Australia/Broken_Hill");
        timeZoneIds.add("Australia/Canberra");
        timeZoneIds.add("Australia/Currie");
        timeZoneIds.add("Australia/Darwin");
        timeZoneIds.add("Australia/Eucla");
        timeZoneIds.add("Australia/Hobart");
        timeZoneIds.add("Australia/LHI");
        timeZoneIds.add("Australia/Lindeman");
        timeZoneIds.add("Australia/Lord_Howe");
        timeZoneIds.add("Australia/Melbourne");
        timeZoneIds.add("Australia/North");
        timeZoneIds.add("Australia/NSW");
        timeZoneIds.add("Australia/Perth");
        timeZoneIds.add("Australia/Queensland");
        timeZoneIds.add("Australia/South");
        timeZoneIds.add("Australia/Sydney");
        timeZoneIds.add("Australia/Tasmania");
        timeZoneIds.add("Australia/Victoria");
        timeZoneIds.add("Australia/West");
        timeZoneIds.add("Australia/Yancowinna");
        timeZoneIds.add("BET");
        timeZoneIds.add("Brazil/Acre");
        timeZoneIds.add("Brazil/DeNoronha");
        timeZoneIds.add("Brazil/East");
        timeZoneIds.add("Brazil/West");
        timeZoneIds.add("BST");
        timeZoneIds.add("Canada/Atlantic");
        timeZoneIds.add("Canada/Central");
        timeZoneIds.add("Canada/East-Saskatchewan");
        timeZoneIds.add("Canada/Eastern");
        timeZoneIds.add("Canada/Mountain");
        timeZoneIds.add("Canada/Newfoundland");
        timeZoneIds.add("Canada/Pacific");
        timeZoneIds.add("Canada/Saskatchewan");
        timeZoneIds.add("Canada/Yukon");
        timeZoneIds.add("CAT");
        timeZoneIds.add("CET");
        timeZoneIds.add("Chile/Continental");
        timeZoneIds.add("Chile/EasterIsland");
        timeZoneIds.add("CNT");
        timeZoneIds.add("CST");
        timeZoneIds.add("CST6CDT");
        timeZoneIds.add("CTT");
        timeZoneIds.add("Cuba");
        timeZoneIds.add("EAT");
        timeZoneIds.add("ECT");
        timeZoneIds.add("EET");
        timeZoneIds.add("Egypt");
        timeZoneIds.add("Eire");
        timeZoneIds.add("EST");
        timeZoneIds.add("EST5EDT");
        // Fixed-offset zones with no daylight saving: the daylight value computed for them in
        // findTimeZoneId is 0 at every instant, so they can only match a request whose
        // daylightOffset is 0.
        timeZoneIds.add("Etc/GMT");
        timeZoneIds.add("Etc/GMT+0");
        // Under the tz database's POSIX-style naming the sign is inverted: Etc/GMT+5 has a raw
        // offset of -5 hours, which findTimeZoneId sees as -18000 seconds. A request for -18000
        // with daylight 0 can therefore land here, but only if no earlier entry in the set matches
        // first.
        timeZoneIds.add("Etc/GMT+1");
        timeZoneIds.add("Etc/GMT+10");
        timeZoneIds.add("Etc/GMT+11");
        timeZoneIds.add("Etc/GMT+12");
        timeZoneIds.add("Etc/GMT+2");
        timeZoneIds.add("Etc/GMT+3");
        timeZoneIds.add("Etc/GMT+4");
        timeZoneIds.add("Etc/GMT+5");
        timeZoneIds.add("Etc/GMT+6");
        timeZoneIds.add("Etc/GMT+7");
        timeZoneIds.add("Etc/GMT+8");
        timeZoneIds.add("Etc/GMT+9");
        timeZoneIds.add("Etc/GMT-0");
        timeZoneIds.add("Etc/GMT-1");
        timeZoneIds.add("Etc/GMT-10");
        timeZoneIds.add("Etc/GMT-11");
        timeZoneIds.add("Etc/GMT-12");
        timeZoneIds.add("Etc/GMT-13");
        timeZoneIds.add("Etc/GMT-14");
        timeZoneIds.add("Etc/GMT-2");
        timeZoneIds.add("Etc/GMT-3");
        timeZoneIds.add("Etc/GMT-4");
        timeZoneIds.add("Etc/GMT-5");
        timeZoneIds.add("Etc/GMT-6");
        timeZoneIds.add("Etc/GMT-7");
        timeZoneIds.add("Etc/GMT-8");
        timeZoneIds.add("Etc/GMT-9");
        timeZoneIds.add("Etc/GMT0");
        timeZoneIds.add("Etc/Greenwich");
        timeZoneIds.add("Etc/UCT");
        timeZoneIds.add("Etc/Universal");
        timeZoneIds.add("Etc/UTC");
        timeZoneIds.add("Etc/Zulu");
        timeZoneIds.add("Europe/Amsterdam");
        timeZoneIds.add("Europe/Andorra");
        timeZoneIds.add("Europe/Athens");
        timeZoneIds.add("Europe/Belfast");
        timeZoneIds.add("Europe/Belgrade");
        timeZoneIds.add("Europe/Berlin");
        timeZoneIds.add("Europe/Bratislava");
        timeZoneIds.add("Europe/Brussels");
        timeZoneIds.add("Europe/Bucharest");
        timeZoneIds.add("Europe/Budapest");
        timeZoneIds.add("Europe/Chisinau");
        timeZoneIds.add("Europe/Copenhagen");
        timeZoneIds.add("Europe/Dublin");
        timeZoneIds.add("Europe/Gibraltar");
        timeZoneIds.add("Europe/Guernsey");
        timeZoneIds.add("Europe/Helsinki");
        timeZoneIds.add("Europe/Isle_of_Man");
        timeZoneIds.add("Europe/Istanbul");
        timeZoneIds.add("Europe/Jersey");
        timeZoneIds.add("Europe/Kaliningrad");
        timeZoneIds.add("Europe/Kiev");
        timeZoneIds.add("Europe/Lisbon");
        timeZoneIds.add("Europe/Ljubljana");
        timeZoneIds.add("Europe/London");
        timeZoneIds.add("Europe/Luxembourg");
        timeZoneIds.add("Europe/Madrid");
        timeZoneIds.add("Europe/Malta");
        timeZoneIds.add("Europe/Mariehamn");
        timeZoneIds.add("Europe/Minsk");
        timeZoneIds.add("Europe/Monaco");
        timeZoneIds.add("Europe/Moscow");
        timeZoneIds.add("Europe/Nicosia");
        timeZoneIds.add("Europe/Oslo");
        timeZoneIds.add("Europe/Paris");
        timeZoneIds.add("Europe/Podgorica");
        timeZoneIds.add("Europe/Prague");
        timeZoneIds.add("Europe/Riga");
        timeZoneIds.add("Europe/Rome");
        timeZoneIds.add("Europe/Samara");
        timeZoneIds.add("Europe/San_Marino");
        timeZoneIds.add("Europe/Sarajevo");
        timeZoneIds.add("Europe/Simferopol");
        timeZoneIds.add("Europe/Skopje");
        timeZoneIds.add("Europe/Sofia");
        timeZoneIds.add("Europe/Stockholm");
        timeZoneIds.add("Europe/Tallinn");
        timeZoneIds.add("Europe/Tirane");
        timeZoneIds.add("Europe/Tiraspol");
        timeZoneIds.add("Europe/Uzhgorod");
        timeZoneIds.add("Europe/Vaduz");
        timeZoneIds.add("Europe/Vatican");
        timeZoneIds.add("Europe/Vienna");
        timeZoneIds.add("Europe/Vilnius");
        timeZoneIds.add("Europe/Volgograd");
        timeZoneIds.add("Europe/Warsaw");
        timeZoneIds.add("Europe/Zagreb");
        timeZoneIds.add("Europe/Zaporozhye");
        timeZoneIds.add("Europe/Zurich");
        timeZoneIds.add("GB");
        timeZoneIds.add("GB-Eire");
        // Asking TimeZone.getTimeZone for this ID returns a zone reporting the same ID, so it
        // passes the recognition check in findTimeZoneId. Unknown IDs also come back as a GMT
        // zone, but reporting the ID "GMT" instead of the one requested, which is why they fail
        // that check instead of silently matching offset 0.
        timeZoneIds.add("GMT");
        timeZoneIds.add("GMT0");
        timeZoneIds.add("Greenwich");
        timeZoneIds.add("Hongkong");
        timeZoneIds.add("HST");
        timeZoneIds.add("Iceland");
        timeZoneIds.add("IET");
        timeZoneIds.add("Indian/Antananarivo");
        timeZoneIds.add("Indian/Chagos");
        timeZoneIds.add("Indian/Christmas");
        timeZoneIds.add("Indian/Cocos");
        timeZoneIds.add("Indian/Comoro");
        timeZoneIds.add("Indian/Kerguelen");
        timeZoneIds.add("Indian/Mahe");
        timeZoneIds.add("Indian/Maldives");
        timeZoneIds.add("Indian/Mauritius");
        timeZoneIds.add("Indian/Mayotte");
        timeZoneIds.add("Indian/Reunion");
        timeZoneIds.add("Iran");
        timeZoneIds.add("Israel");
        timeZoneIds.add("IST");
        timeZoneIds.add("Jamaica");
        timeZoneIds.add("Japan");
        timeZoneIds.add("JST");
        timeZoneIds.add("Kwajalein");
        timeZoneIds.add("Libya");
        timeZoneIds.add("MET");
        timeZoneIds.add("Mexico/BajaNorte");
        timeZoneIds.add("Mexico/BajaSur");
        timeZoneIds.add("Mexico/General");
        timeZoneIds.add("MIT");
        timeZoneIds.add("MST");
        timeZoneIds.add("MST7MDT");
        timeZoneIds.add("Navajo");
        timeZoneIds.add("NET");
        timeZoneIds.add("NST");
        timeZoneIds.add("NZ");
        timeZoneIds.add("NZ-CHAT");
        timeZoneIds.add("Pacific/Apia");
        timeZoneIds.add("Pacific/Auckland");
        timeZoneIds.add("Pacific/Chatham");
        timeZoneIds.add("Pacific/Easter");
        timeZoneIds.add("Pacific/Efate");
        timeZoneIds.add("Pacific/Enderbury");
        timeZoneIds.add("Pacific/Fakaofo");
        timeZoneIds.add("Pacific/Fiji");
        timeZoneIds.add("Pacific/Funafuti");
        timeZoneIds.add("Pacific/Galapagos");
        timeZoneIds.add("Pacific/Gambier");
        timeZoneIds.add("Pacific/Guadalcanal");
        timeZoneIds.add("Pacific/Guam");
        timeZoneIds.add("Pacific/Honolulu");
        timeZoneIds.add("Pacific/Johnston");
        timeZoneIds.add("Pacific/Kiritimati");
        timeZoneIds.add("Pacific/Kosrae");
        timeZoneIds.add("Pacific/Kwajalein");
        timeZoneIds.add("Pacific/Majuro");
        timeZoneIds.add("Pacific/Marquesas");
        timeZoneIds.add("Pacific/Midway");
        timeZoneIds.add("Pacific/Nauru");
        timeZoneIds.add("Pacific/Niue");
        timeZoneIds.add("Pacific/Norfolk");
        timeZoneIds.add("Pacific/Noumea");
        timeZoneIds.add("Pacific/Pago_Pago");
        timeZoneIds.add("Pacific/Palau");
        timeZoneIds.add("Pacific/Pitcairn");
        timeZoneIds.add("Pacific/Ponape");
        timeZoneIds.add("Pacific/Port_Moresby");
        timeZoneIds.add("Pacific/Rarotonga");
        timeZoneIds.add("Pacific/Saipan");
        timeZoneIds.add("Pacific/Samoa");
        timeZoneIds.add("Pacific/Tahiti");
        timeZoneIds.add("Pacific/Tarawa");
        timeZoneIds.add("Pacific/Tongatapu");
        timeZoneIds.add("Pacific/Truk");
        timeZoneIds.add("Pacific/Wake");
        timeZoneIds.add("Pacific/Wallis");
        timeZoneIds.add("Pacific/Yap");
        timeZoneIds.add("PLT");
        timeZoneIds.add("PNT");
        timeZoneIds.add("Poland");
        timeZoneIds.add("Portugal");
        timeZoneIds.add("PRC");
        timeZoneIds.add("PRT");
        timeZoneIds.add("PST");
        timeZoneIds.add("PST8PDT");
        timeZoneIds.add("ROK");
        timeZoneIds.add("Singapore");
        timeZoneIds.add("SST");
        timeZoneIds.add("Turkey");
        timeZoneIds.add("UCT");
        timeZoneIds.add("Universal");
        timeZoneIds.add("US/Alaska");
        timeZoneIds.add("US/Aleutian");
        timeZoneIds.add("US/Arizona");
        timeZoneIds.add("US/Central");
        timeZoneIds.add("US/East-Indiana");
        timeZoneIds.add("US/Eastern");
        timeZoneIds.add("US/Hawaii");
        timeZoneIds.add("US/Indiana-Starke");
        timeZoneIds.add("US/Michigan");
        timeZoneIds.add("US/Mountain");
        timeZoneIds.add("US/Pacific");
        timeZoneIds.add("US/Pacific-New");
        timeZoneIds.add("US/Samoa");
        timeZoneIds.add("UTC");
        timeZoneIds.add("VST");
        timeZoneIds.add("W-SU");
        timeZoneIds.add("WET");
        // Any ID added to the set after class loading is appended after this one, so it is scanned
        // last and loses to every entry here with the same offsets.
        timeZoneIds.add("Zulu");
    }

    /**
     * Returns the ID of a zone whose raw offset is timeZoneOffset seconds and whose daylight shift
     * at unixTimestamp is daylightOffset minutes, falling back to the device's default zone ID
     * when none matches. Example: a zone one hour east of UTC, during its summer time, corresponds
     * to timeZoneOffset 3600 and daylightOffset 60. The Time object is created per call, so
     * concurrent calls do not share it.
     */
    public static String findTimeZoneId(long unixTimestamp, long timeZoneOffset, long daylightOffset) {
        // Read once and used twice: as the zone tested on the fast path and as the fallback ID.
        TimeZone defaultTimeZone = TimeZone.getDefault();

        String defaultTimeZoneId = defaultTimeZone.getID();

        // Starts as the default ID so it is returned unchanged both when the default passes the
        // first test and when the scan finds nothing.
        String timeZoneId = defaultTimeZoneId;

        // One Time object serves the device check and then, after clear(tzId), every candidate
        // evaluated in the loop; a Time created this way starts in the device's default zone.
        Time time = new Time();
        // Uses the current moment, not unixTimestamp, so the default zone's daylight shift is
        // judged as of now. Near a daylight-saving change the fast path can accept or reject the
        // default differently from how the loop would judge that same zone at unixTimestamp.
        time.setToNow();
        // getRawOffset is in milliseconds; dividing by 1000 gives seconds, the unit timeZoneOffset
        // is compared in. Example: 19800000 ms becomes 19800.
        long deviceTimeZoneOffset = defaultTimeZone.getRawOffset() / 1000;
        // gmtoff is the full offset in seconds including daylight saving; converting both values
        // to minutes with integer division and subtracting leaves the daylight part in minutes.
        // Example: raw 3600 s with a summer gmtoff of 7200 s gives 120 - 60 = 60, and a winter
        // gmtoff of 3600 s gives 0. The scan below runs when either offset differs or the default
        // ID is not in timeZoneIds; otherwise the default ID is returned as is.
        long deviceDaylightOffset = (time.gmtoff / 60) - (deviceTimeZoneOffset / 60);

        // first check the default timezone
        if (deviceTimeZoneOffset != timeZoneOffset || deviceDaylightOffset != daylightOffset || !timeZoneIds.contains(defaultTimeZoneId)) {
            // check all the timezones
            for (String tzId : timeZoneIds) {
                // TimeZone.getTimeZone does not fail on an unknown ID but returns a GMT zone, so
                // the reported ID must be checked before this zone's offsets are trusted.
                TimeZone tz = TimeZone.getTimeZone(tzId);
                String tzId2 = tz.getID();
                // The comparison ignores case, so only a difference beyond letter case counts as
                // the platform not recognizing the listed ID.
                if (!tzId2.equalsIgnoreCase(tzId)) {
                    // The unrecognized entry is logged with both the requested and the reported
                    // ID, and is then skipped.
                    Logger.error(tag, "Could not match timezone id: " + tzId + " received: " + tzId2);
                    // Skipping means such an entry can never be returned; the scan continues with
                    // the next ID.
                    continue;
                }

                // Seconds, as in the device check. This cheap raw-offset test runs first so the
                // Time recalculation below is done only for zones with the right base offset.
                long offset = tz.getRawOffset() / 1000;
                if (offset == timeZoneOffset) {
                    // clear switches the shared Time object to tzId and resets its fields. It must
                    // come before set, otherwise set would compute gmtoff in whatever zone the
                    // device check or the previous candidate left behind.
                    time.clear(tzId);
                    // Time.set(long) takes milliseconds since the epoch and fills gmtoff for the
                    // zone chosen just above at that instant, so the daylight shift is judged at
                    // the requested time rather than now.
                    time.set(unixTimestamp);
                    // Same minutes arithmetic as the device check. Example: a raw offset of -18000
                    // s with gmtoff -14400 s at the instant gives -240 - (-300) = 60.
                    long daylight = (time.gmtoff / 60) - (offset / 60);
                    // A zone with the right raw offset but a different daylight shift at that
                    // instant is passed over, and the scan keeps looking.
                    if (daylight == daylightOffset) {
                        // The first match in set order wins; later IDs with identical offsets are
                        // never considered.
                        timeZoneId = tzId;
                        // Stopping here keeps the shared Time object from being moved to another
                        // zone and preserves the first-match rule.
                        break;
                    }
                }
            }
        }
        // Either the matched ID, or the device default unchanged when it passed the first test or
        // when nothing in the set matched both offsets.
        return timeZoneId;
    }
}
