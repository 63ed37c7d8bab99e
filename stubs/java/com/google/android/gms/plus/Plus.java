// Stand-in for Google+ sign-in, which no registry here serves: the names the client is built with.
package com.google.android.gms.plus;

public final class Plus {

    public static final String API = "plus";
    public static final String SCOPE_PLUS_LOGIN = "plus.login";

}
