package self.th.wifipass;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
