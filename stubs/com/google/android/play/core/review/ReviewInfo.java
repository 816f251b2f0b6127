// Stand-in for Play In-App Review's ReviewInfo (the Play Store's review service can't run here).
package com.google.android.play.core.review;

public class ReviewInfo {
}
