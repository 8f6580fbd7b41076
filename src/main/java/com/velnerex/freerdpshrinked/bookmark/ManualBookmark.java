/*
 * Adds a host, a port and an optional gateway to the common bookmark settings, and saves all of
 * them to Android SharedPreferences under fixed "bookmark." keys. writeToSharedPreferences and
 * readFromSharedPreferences use the same key constants, so a bookmark written and read back has
 * equal fields. Each read default matches its field initializer, so empty preferences give the
 * same values as a new bookmark. Nested settings objects are filled in place through their
 * getters, not replaced.
 */
package com.velnerex.freerdpshrinked.bookmark;

import android.content.SharedPreferences;

/**
 * Bookmark of a host entered by hand, optionally reached through an RD gateway.
 */
public class ManualBookmark extends BookmarkBase
{
    /**
     * These key names are the stored format: renaming one makes values already saved under the old
     * name read back as their defaults.
     */
    private static final String PREFS_HOSTNAME = "bookmark.hostname";
    private static final String PREFS_PORT = "bookmark.port";
    private static final String PREFS_USERNAME = "bookmark.username";
    private static final String PREFS_PASSWORD = "bookmark.password";
    private static final String PREFS_DOMAIN = "bookmark.domain";
    private static final String PREFS_RESOLUTION = "bookmark.resolution";
    private static final String PREFS_WIDTH = "bookmark.width";
    private static final String PREFS_HEIGHT = "bookmark.height";
    private static final String PREFS_COLORS = "bookmark.colors";
    private static final String PREFS_REMOTE_PROGRAM = "bookmark.remote_program";
    private static final String PREFS_WORK_DIR = "bookmark.work_dir";
    private static final String PREFS_ENABLE_GATEWAY = "bookmark.enable_gateway_settings";
    private static final String PREFS_GATEWAY_HOSTNAME = "bookmark.gateway_hostname";
    private static final String PREFS_GATEWAY_PORT = "bookmark.gateway_port";
    private static final String PREFS_GATEWAY_USERNAME = "bookmark.gateway_username";
    private static final String PREFS_GATEWAY_PASSWORD = "bookmark.gateway_password";
    private static final String PREFS_GATEWAY_DOMAIN = "bookmark.gateway_domain";

    private String hostname = "";
    /**
     * Default RDP port; readFromSharedPreferences falls back to the same 3389 when no port was
     * stored.
     */
    private int port = 3389;
    /**
     * When false, the gateway values are still written and read; they are only marked as not in
     * use.
     */
    private boolean enableGatewaySettings = false;
    private GatewaySettings gatewaySettings = new GatewaySettings();

    /**
     * The label is the host as getHostname returns it, so a subclass that overrides getHostname
     * changes the label too.
     */
    @Override
    public String getLabel()
    {
        return getHostname();
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean getEnableGatewaySettings()
    {
        return enableGatewaySettings;
    }

    public void setEnableGatewaySettings(boolean enableGatewaySettings)
    {
        this.enableGatewaySettings = enableGatewaySettings;
    }

    public GatewaySettings getGatewaySettings()
    {
        return gatewaySettings;
    }

    /**
     * Writes the fields as stored, so the host is written without the port that a subclass may
     * add to getHostname.
     */
    public void writeToSharedPreferences(SharedPreferences sharedPrefs)
    {
        // All values go into one editor. apply makes them visible in the in-memory preferences at
        // once and writes to disk in the background, so a read right after this call already sees
        // them.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREFS_HOSTNAME, hostname);
        editor.putInt(PREFS_PORT, port);
        editor.putString(PREFS_USERNAME, getUsername());
        editor.putString(PREFS_PASSWORD, getPassword());
        editor.putString(PREFS_DOMAIN, getDomain());
        editor.putString(PREFS_RESOLUTION, getScreenSettings().getResolution());
        editor.putInt(PREFS_WIDTH, getScreenSettings().getWidth());
        editor.putInt(PREFS_HEIGHT, getScreenSettings().getHeight());
        editor.putInt(PREFS_COLORS, getScreenSettings().getColors());
        editor.putString(PREFS_REMOTE_PROGRAM, getAdvancedSettings().getRemoteProgram());
        editor.putString(PREFS_WORK_DIR, getAdvancedSettings().getWorkDir());
        editor.putBoolean(PREFS_ENABLE_GATEWAY, enableGatewaySettings);
        editor.putString(PREFS_GATEWAY_HOSTNAME, gatewaySettings.getHostname());
        editor.putInt(PREFS_GATEWAY_PORT, gatewaySettings.getPort());
        editor.putString(PREFS_GATEWAY_USERNAME, gatewaySettings.getUsername());
        editor.putString(PREFS_GATEWAY_PASSWORD, gatewaySettings.getPassword());
        editor.putString(PREFS_GATEWAY_DOMAIN, gatewaySettings.getDomain());
        editor.apply();
    }

    public void readFromSharedPreferences(SharedPreferences sharedPrefs)
    {
        // Host and port go straight into the fields, just as the write takes them straight from
        // the fields, so an overridden setHostname does not run while loading.
        hostname = sharedPrefs.getString(PREFS_HOSTNAME, "");
        port = sharedPrefs.getInt(PREFS_PORT, 3389);
        setUsername(sharedPrefs.getString(PREFS_USERNAME, ""));
        setPassword(sharedPrefs.getString(PREFS_PASSWORD, ""));
        setDomain(sharedPrefs.getString(PREFS_DOMAIN, ""));
        // Resolution, width and height are set in one call, so the stored name and size arrive
        // together.
        getScreenSettings().setResolution(sharedPrefs.getString(PREFS_RESOLUTION, "custom"),
                sharedPrefs.getInt(PREFS_WIDTH, 1024), sharedPrefs.getInt(PREFS_HEIGHT, 768));
        getScreenSettings().setColors(sharedPrefs.getInt(PREFS_COLORS, 32));
        getAdvancedSettings().setRemoteProgram(sharedPrefs.getString(PREFS_REMOTE_PROGRAM, ""));
        getAdvancedSettings().setWorkDir(sharedPrefs.getString(PREFS_WORK_DIR, ""));
        // The flag does not gate the gateway values that follow: they are loaded whether it is
        // true or false.
        enableGatewaySettings = sharedPrefs.getBoolean(PREFS_ENABLE_GATEWAY, false);
        gatewaySettings.setHostname(sharedPrefs.getString(PREFS_GATEWAY_HOSTNAME, ""));
        // Gateway port falls back to 443, the same as a new GatewaySettings.
        gatewaySettings.setPort(sharedPrefs.getInt(PREFS_GATEWAY_PORT, 443));
        gatewaySettings.setUsername(sharedPrefs.getString(PREFS_GATEWAY_USERNAME, ""));
        gatewaySettings.setPassword(sharedPrefs.getString(PREFS_GATEWAY_PASSWORD, ""));
        gatewaySettings.setDomain(sharedPrefs.getString(PREFS_GATEWAY_DOMAIN, ""));
    }

    /**
     * Gateway host and its own credentials, kept separate from the session credentials in
     * BookmarkBase and stored under the bookmark.gateway_ keys.
     */
    public static class GatewaySettings
    {
        private String hostname = "";
        private int port = 443;
        private String username = "";
        private String password = "";
        private String domain = "";

        public String getHostname()
        {
            return hostname;
        }

        public void setHostname(String hostname)
        {
            this.hostname = hostname;
        }

        public int getPort()
        {
            return port;
        }

        public void setPort(int port)
        {
            this.port = port;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public String getDomain()
        {
            return domain;
        }

        public void setDomain(String domain)
        {
            this.domain = domain;
        }
    }
}
