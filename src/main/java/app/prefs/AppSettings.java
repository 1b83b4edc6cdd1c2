/*
 * Keeps the app's user settings in memory as plain mutable fields, each with a starting value:
 * lock on, exit confirmation on, sound on, content shown, editing allowed, debug off, empty
 * password hint, sort order 0, and a maximum length of 25. Callers read and change the fields
 * through getters and setters. NotepadApp.getSettings hands out one shared instance.
 */
package app.prefs;

import config.Defaults;

public class AppSettings {

    /**
     * Read from Defaults when the instance is built, so reassigning that field later does not
     * change an existing instance.
     */
    private String defaultTitle = Defaults.defaultTitle;
    private boolean lockEnabled = true;
    private boolean confirmExit = true;
    private boolean hideContent = false;
    private boolean readOnly = false;
    /**
     * Starts empty rather than null; setPasswordHint stores whatever it is given, null included.
     */
    private String passwordHint = "";
    private int sortOrder = 0;
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    private boolean soundEnabled=true;

    private boolean debugMode=false;

    /**
     * There is no setter for this field, so getMaxLength always returns 25.
     */
    private int maxLength=25;
    public boolean isConfirmExit() {

        return confirmExit;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }



    public int getSortOrder() {
        return sortOrder;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public boolean isHideContent() {
        return hideContent;
    }

    public boolean isLockEnabled() {
        return lockEnabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setSoundEnabled(boolean soundEnabled){
        this.soundEnabled=soundEnabled;
    }

    public void setDebugMode(boolean debugMode){
        this.debugMode=debugMode;
    }

    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }


    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
    }

    public void setHideContent(boolean hideContent) {
        this.hideContent = hideContent;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
