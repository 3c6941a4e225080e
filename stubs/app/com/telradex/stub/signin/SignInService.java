// Stands in for the sign-in service (the provider's account sign-in), which is not available
// here: the user types the account's e-mail address into its account dialog, and the signed-in
// account is kept in the app's SharedPreferences.
package com.telradex.stub.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

public class SignInService
{
    public interface Callback
    {
        /**
         * email is the signed-in account, or null when the address was not accepted.
         */
        void onResult(String email);
    }

    private static final String KEY = "signin_user";

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String currentUser(Context context)
    {
        return preferences(context).getString(KEY, null);
    }

    /**
     * Shows the account dialog of the given provider; cancelling it calls nothing.
     */
    public static void signIn(Activity activity, String provider, Callback callback)
    {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(activity)
                .setTitle(provider)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    String email = input.getText().toString().trim();
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    {
                        callback.onResult(null);
                        return;
                    }
                    preferences(activity).edit().putString(KEY, email).commit();
                    callback.onResult(email);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void signOut(Context context)
    {
        preferences(context).edit().remove(KEY).commit();
    }

    /**
     * Removes the signed-in account; throws when nobody is signed in.
     */
    public static void deleteUser(Context context)
    {
        if (currentUser(context) == null)
        {
            throw new IllegalStateException("No user is signed in.");
        }
        signOut(context);
    }
}
