/*
 * Plain mutable holder for the fields a social network update sends.
 */
package galralio;

public class SocialNetworkUpdate {
    public boolean enabled;
    public String token;
    public String id;
    public String name;
    public String avatarUrl;
    public String email;
    public String message;
}
