/*
 * Holds the default web address and the capability names the bridge reports to the page.
 */
package email.clean.android.etc;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String defaultAppURL = "https://android-native.webapp.example/";

    public static final List<String> capabilities = Arrays.asList(
            "discounts", "rating"
    );
}
