package com.telradex.common.auth;

import android.app.Activity;

import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.stub.signin.SignInService;

/**
 * The app's account: who is signed in, sign-out and account deletion, over the sign-in service.
 */
public class Firebase
{
    public static boolean IsSignedIn()
    {
        return GetUserEmail() != null;
    }

    /**
     * The signed-in user's e-mail address, or null.
     */
    public static String GetUserEmail()
    {
        return SignInService.currentUser(LocaleBaseActivity.rootApplication);
    }

    public static void SignOut(Activity activity)
    {
        SignInService.signOut(activity);
    }

    public static void DeleteAccount()
    {
        SignInService.deleteUser(LocaleBaseActivity.rootApplication);
    }
}
