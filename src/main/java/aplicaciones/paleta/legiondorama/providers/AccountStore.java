package aplicaciones.paleta.legiondorama.providers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook account of the login screen: its access token, which links the account on
 * sign-up, and its profile fields, all cleared on Facebook logout.
 */
public class AccountStore {
    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = context.getSharedPreferences("FacebookAccount", Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    /** kind is the account kind the login screen gives ("U" for a user). */
    public void saveAccount(String firstName, String lastName, String email, String kind, String pictureUrl, String facebookId) {
        prefs.edit()
                .putString("first_name", firstName)
                .putString("last_name", lastName)
                .putString("email", email)
                .putString("kind", kind)
                .putString("picture_url", pictureUrl)
                .putString("facebook_id", facebookId)
                .apply();
    }

    public void clearAccount() {
        prefs.edit().clear().apply();
    }

    /** The saved access token, "" when none. */
    public String getLinkToken() {
        return prefs.getString("token", "");
    }
}
