/*
 * Holds the connection settings shared by all bookmarks: credentials as plain strings, plus two
 * nested groups of settings. The ScreenSettings and AdvancedSettings objects are created once with
 * the bookmark, and their getters hand out those same objects, so callers change them in place
 * rather than replacing them. ManualBookmark reads and writes them this way when it loads from and
 * saves to storage. Every field starts with a default, so a new bookmark returns no null from its
 * getters unless a setter was given null.
 */
package com.velnerex.freerdpshrinked.bookmark;

/**
 * Connection settings that every kind of bookmark has: credentials, screen and advanced settings.
 */
public abstract class BookmarkBase
{
    private String username = "";
    private String password = "";
    private String domain = "";
    private ScreenSettings screenSettings = new ScreenSettings();
    private AdvancedSettings advancedSettings = new AdvancedSettings();

    /**
     * Text shown for the bookmark; each subclass decides what it is built from.
     */
    public abstract String getLabel();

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

    public ScreenSettings getScreenSettings()
    {
        return screenSettings;
    }

    public AdvancedSettings getAdvancedSettings()
    {
        return advancedSettings;
    }

    public static class ScreenSettings
    {
        /**
         * Name of the chosen resolution, kept apart from width and height: setWidth and setHeight
         * change the size without touching it, so only setResolution keeps all three consistent.
         */
        private String resolution = "custom";
        private int width = 1024;
        private int height = 768;
        private int colors = 32;

        public void setResolution(String resolution, int width, int height)
        {
            this.resolution = resolution;
            this.width = width;
            this.height = height;
        }

        public String getResolution()
        {
            return resolution;
        }

        public int getWidth()
        {
            return width;
        }

        public void setWidth(int width)
        {
            this.width = width;
        }

        public int getHeight()
        {
            return height;
        }

        public void setHeight(int height)
        {
            this.height = height;
        }

        public int getColors()
        {
            return colors;
        }

        public void setColors(int colors)
        {
            this.colors = colors;
        }
    }

    public static class AdvancedSettings
    {
        private String remoteProgram = "";
        private String workDir = "";

        public String getRemoteProgram()
        {
            return remoteProgram;
        }

        public void setRemoteProgram(String remoteProgram)
        {
            this.remoteProgram = remoteProgram;
        }

        public String getWorkDir()
        {
            return workDir;
        }

        public void setWorkDir(String workDir)
        {
            this.workDir = workDir;
        }
    }
}
