/*
 * Reasons given to a send-URL-request listener for the request it must send.
 */
package com.obteria.media;

public enum ActiveCloakSendUrlRequestReason
{
    LicenseAcquisition,
    LicenseAck,
    SecureClockUpdate,
}
