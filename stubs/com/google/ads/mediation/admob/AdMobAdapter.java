package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob SDK's mediation adapter (an ad service that can't be had here): only
 * names the network that a request's extras bundle is for.
 */
public class AdMobAdapter {
}
