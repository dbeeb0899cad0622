// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// It keeps the settings it is given.
package com.facebook.ads;

public final class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;
    private static boolean testMode;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options.clone();
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }

    public static int getDataProcessingCountry() {
        return dataProcessingCountry;
    }

    public static int getDataProcessingState() {
        return dataProcessingState;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
