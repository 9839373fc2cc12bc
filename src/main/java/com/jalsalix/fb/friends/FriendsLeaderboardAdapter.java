package com.jalsalix.fb.friends;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import galralio.ImageUrlValidator;
import galralio.TimeUtils;
import galralio.VolleyProvider;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Leaderboard rows
 */
public class FriendsLeaderboardAdapter extends BaseAdapter
{
	private final Context                      context;
	private final LayoutInflater               inflater;
	private final int                          commaMinimum;
	/**
	 * Either list may be null here. getCount treats a null list as empty, but getItemViewType,
	 * getItem and getView call size() on both lists.
	 */
	private       List<LeaderboardFriend>      topFriends;
	private       List<LeaderboardFriend>      otherFriends;
	/**
	 * Selects the fuel total shown: 0 today, 1 yesterday, 2 this week, 3 last week. Any other
	 * value leaves the fuel text unchanged.
	 */
	private       int                          period;

	/**
	 * Constructor
	 * @param context context
	 * @param topFriends  friends to display above the break
	 * @param otherFriends friends to display below the break
	 * @param period period to use when computing new items
	 */
	public FriendsLeaderboardAdapter(final Context context,
									 final List<LeaderboardFriend> topFriends, final List<LeaderboardFriend> otherFriends,
									 final int period)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.topFriends = topFriends;
		this.otherFriends = otherFriends;
		this.period = period;
		this.commaMinimum = context.getResources().getInteger(R.integer.activity_min_number_to_put_comma);
	}

	/**
	 * Replaces the list elements to support different period
	 * @param topFriends  friends to display above the break
	 * @param otherFriends friends to display below the break
	 * @param period period to use when computing new items
	 */
	public void update(final List<LeaderboardFriend> topFriends, final List<LeaderboardFriend> otherFriends, final int period)
	{
		// Does not notify observers, so callers must call notifyDataSetChanged afterwards, as
		// updateAdapter does.
		this.topFriends = topFriends;
		this.otherFriends = otherFriends;
		this.period = period;
	}

	/**
	 * Computes how many rows to display, something of a lie with the header view folded in.
	 * @return total of filtered results
	 */
	@Override
	public int getCount()
	{
		final int count;
		if (topFriends != null && otherFriends != null)
		{
			final int topChildren = topFriends.size();
			final int bottomChildren = otherFriends.size();
			// The header row sits between the two groups and exists only when the lower group has
			// rows. Example: 3 top and 2 other friends give 6 rows, with the header at position 3.
			final int header = bottomChildren> 0 ? 1 : 0;
			count = topChildren + bottomChildren + header;
		}
		else if (topFriends != null)
		{
			count = topFriends.size();
		}
		else if (otherFriends != null)
		{
			count = otherFriends.size() + 1; //+1 for the header row
		}
		else
		{
			count = 0;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 1 marks the header at position topFriends.size(). Every other position is a friend
		// row of type 0.
		return otherFriends.size() > 0 && position == topFriends.size()? 1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must cover both types from getItemViewType so ListView recycles header and row views
		// separately.
		return 2;
	}

	@Override
	public Object getItem(final int position)
	{
		final Object item;
		if (getItemViewType(position) == 0)
		{
			final int topSize = topFriends.size();
			if (position < topSize)
			{
				item = topFriends.get(position);
			}
			else
			{
				// Skips the header row. With 3 top friends, position 4 maps to otherFriends index
				// 0.
				item = otherFriends.get(position - topSize - 1);
			}
		}
		else
		{
			//Header
			item = null;
		}
		return item;
	}

	@Override
	public long getItemId(final int position)
	{
		return 0;
	}

	/**
	 * Get a view for the item.
	 * @param position the position of the item
	 * @param convertView a possible view for reuse
	 * @param parent the parent
	 * @return A view with the data for the friend
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		View root = convertView;
		if (getItemViewType(position) == 0)
		{
			final RowViewHolder holder;
			if (root != null)
			{
				// ListView only hands back a recycled view of the same type, so a row view always
				// carries the holder tagged in RowViewHolder.
				holder = (RowViewHolder)root.getTag();
			}
			else
			{
				root = inflater.inflate(R.layout.friends_leaderboard_adapter_row, parent, false);
				holder = new RowViewHolder(root);
			}

			final LeaderboardFriend item;
			final boolean active;
			if (position < topFriends.size())
			{
				item = topFriends.get(position);
				active = true;
			}
			else
			{
				final int topSize = topFriends.size();
				item = otherFriends.get(position - topSize - 1);
				active = false;
			}

			final TextView rankView = holder.rankView;
			if (active)
			{
				// Ranks are 1-based and only given to active friends, who occupy positions 0 to
				// topFriends.size() - 1.
				rankView.setText(String.valueOf(position + 1));
			}
			else
			{
				rankView.setText("");
			}

			final TextView nameView = holder.nameView;
			if (item.isMe)
			{
				nameView.setText(context.getString(R.string.friends_leaderboard_you));
			}
			else
			{
				nameView.setText(context.getString(R.string.friends_leaderboard_friend_name, item.firstName, item.lastName));
			}

			final TextView syncView = holder.syncView;
			syncView.setText(describeSyncTime(item.syncTime));

			final TextView fuelView = holder.fuelView;
			// Inactive rows keep whatever fuel text the recycled view had. It is hidden below
			// rather than cleared.
			if (active)
			{
				switch (period)
				{
					case 0:
						fuelView.setText(formatNumber(item.fuelToday));
						break;
					case 1:
						fuelView.setText(formatNumber(item.fuelYesterday));
						break;
					case 2:
						fuelView.setText(formatNumber(item.fuelThisWeek));
						break;
					case 3:
						fuelView.setText(formatNumber(item.fuelLastWeek));
						break;
				}
			}


			if (active)
			{
				fuelView.setVisibility(View.VISIBLE);
				holder.fuelIconView.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the fuel column's space, so the row layout does
				// not shift.
				fuelView.setVisibility(View.INVISIBLE);
				holder.fuelIconView.setVisibility(View.INVISIBLE);
			}

			NetworkImageView profileView = holder.profileView;
			profileView.setDefaultImageResId(R.drawable.icon_global_default_avatar);
			profileView.setErrorImageResId(R.drawable.icon_global_default_avatar);
			if (ImageUrlValidator.isValidImageUrl(item.profileUri))
			{
				profileView.setImageUrl(item.profileUri, new ImageLoader(VolleyProvider.getRequestQueue(context), VolleyProvider.getImageCache()));
			}
			else
			{
				// A null URL drops any image left from a recycled row and shows the default
				// avatar.
				profileView.setImageUrl(null, new ImageLoader(VolleyProvider.getRequestQueue(context), VolleyProvider.getImageCache()));
			}
		}
		else if (root == null)
		{
			root = inflater.inflate(R.layout.friends_leaderboard_adapter_header, parent, false);
		}
		return root;
	}

	/**
	 * Formats a number as a string, with commas when appropriate
	 * @param number number to format
	 * @return formatted text
	 */
	private String formatNumber(final int number)
	{
		final String result;
		// Values below commaMinimum print as plain digits. With a minimum of 10000, 9999 stays
		// "9999" and 12345 becomes "12,345" in an English locale.
		if (number >= commaMinimum)
		{
			result = NumberFormat.getNumberInstance(Locale.getDefault()).format(number);
		}
		else
		{
			result = Integer.toString(number);
		}
		return result;
	}

	/**
	 * Builds a string describing how long ago a sync event took place
	 * @param timestamp time the data was synced
	 * @return timestamp string
	 */
	private String describeSyncTime(final Time timestamp)
	{
		// Buckets, checked in order: within the last hour, since the start of that day, since
		// TimeUtils.utcDaysAgo(1), then whole days.
		final Time now = new Time();
		now.setToNow();
		final Time aHourAgo = new Time(now);
		// A negative hour rolls into the previous day. At 00:15 the hour becomes -1, which
		// normalizes to 23:15 the day before.
		aHourAgo.hour = aHourAgo.hour - 1;
		aHourAgo.normalize(false);  //Normalize but keep it in current timezone

		final String syncStr;
		if (timestamp.after(aHourAgo))
		{
			syncStr = context.getString(R.string.friends_leaderboard_just_now);
		}
		else
		{
			// From here on aHourAgo marks the start of the day containing one hour ago, not one
			// hour ago.
			TimeUtils.truncateToDay(aHourAgo);
			if (Time.compare(timestamp, aHourAgo) >= 0)
			{
				//We received the data sometime after midnight so let's display how many hours ago that was
				final long nowMillis = now.toMillis(false);
				final long timeMillis = timestamp.toMillis(false);
				// Truncates toward zero, so a sync 3 h 40 min ago reports 3 hours.
				final int hours = (int)TimeUnit.HOURS.convert(nowMillis - timeMillis, TimeUnit.MILLISECONDS);
				syncStr = context.getResources().getQuantityString(R.plurals.numberOfHoursElapsed, hours, hours);
			}
			else if (Time.compare(timestamp, TimeUtils.utcDaysAgo(1)) >= 0)
			{
				syncStr = context.getString(R.string.friends_leaderboard_yesterday);
			}
			else
			{
				final long nowMillis = now.toMillis(false);
				final long timeMillis = timestamp.toMillis(false);
				// Also truncates, so 2 days 23 hours shows as 2 days.
				final int days = (int)TimeUnit.DAYS.convert(nowMillis - timeMillis, TimeUnit.MILLISECONDS);
				syncStr = context.getString(R.string.friends_leaderboard_days_ago, days);
			}
		}
		return syncStr;
	}


	/**
	 * Values we intend to use in each row.  Support for ViewHolder pattern in the getView method.
	 */
	private class RowViewHolder
	{
		TextView rankView;
		TextView nameView;
		TextView syncView;
		TextView fuelView;
		View fuelIconView;
		NetworkImageView profileView;

		public RowViewHolder(final View root)
		{
			rankView = (TextView)root.findViewById(R.id.leaderboardRank);
			nameView = (TextView)root.findViewById(R.id.leaderboardName);
			syncView = (TextView)root.findViewById(R.id.leaderboardSyncTime);
			fuelView = (TextView)root.findViewById(R.id.leaderboardFuel);
			fuelIconView = root.findViewById(R.id.leaderboardFuelIcon);
			profileView = (NetworkImageView)root.findViewById(R.id.leaderboardProfile);
			// getView depends on this tag to recover the holder from recycled views.
			root.setTag(this);
		}
	}
}
