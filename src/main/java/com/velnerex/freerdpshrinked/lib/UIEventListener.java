package com.velnerex.freerdpshrinked.lib;

/**
 * Класс описывает интерфейс слушателя событий UI. Через этот класс
 * libFreeRDP общается в сессией RDP.
 */
public interface UIEventListener
{
    /**
     * Проверка сертификата.
     * Callback inside freerdp connect process. Called from working
     * thread.
     */
    int OnVerifiyCertificate(String commonName, String subject, String issuer, String fingerprint,
                                    boolean mismatch);

    /**
     * Counterpart of OnVerifiyCertificate with the same int result. The old arguments carry the
     * previously seen subject, issuer and fingerprint.
     */
    int OnVerifyChangedCertificate(String commonName, String subject, String issuer, String fingerprint,
                                   String oldSubject, String oldIssuer, String oldFingerprint);

    /**
     * A authentication request is in process. This is called if the server
     * request an authentication. Use the string builders to get/set the
     * credentials.
     * Callback inside freerdp connect process. Called from working
     * thread.
     *
     * @param username StringBuilder to get or set the username
     * @param password StringBuilder to get or set the password
     * @param domain   StringBuilder to get or set the domain
     * @return true if the the credentials are available
     */
    boolean OnAuthenticate(StringBuilder username, StringBuilder password, StringBuilder domain);

    /**
     * Same contract as OnAuthenticate, for the gateway credentials: fill the builders in place and
     * return true only when credentials are available.
     */
    boolean OnGatewayAuthenticate(StringBuilder username, StringBuilder password, StringBuilder domain);

    /**
     * Called when an ui related graphical initzialization is performed.
     * Called from working thread.
     * @param width Surface width
     * @param height Surface height
     * @param bpp color depth
     */
    void OnGraphicsResize(int width, int height, int bpp);

    /**
     * The surface data have to be updated.
     * @param x Upper left x of updated area
     * @param y upper left y of updated area
     * @param width width of updated area
     * @param height height of updated area
     */
    void OnGraphicsUpdate(int x, int y, int width, int height);

    void OnRemoteClipboardChanged(String data);

    /**
     * Takes the same width, height and bpp triple as OnGraphicsResize.
     */
    void OnSettingsChanged(int width, int height, int bpp);
}
