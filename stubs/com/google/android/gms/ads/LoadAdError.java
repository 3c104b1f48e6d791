// Stand-in for AdMob's load error; the ad service is not rebuilt here.
package com.google.android.gms.ads;

public class LoadAdError {
}
