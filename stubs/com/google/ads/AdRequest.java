/*
 * Plain stand-in for AdMob's ad request (com.google.ads), an ad service this build cannot reach.
 */
package com.google.ads;

public class AdRequest {
}
