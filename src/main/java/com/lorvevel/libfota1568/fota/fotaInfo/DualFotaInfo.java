package com.lorvevel.libfota1568.fota.fotaInfo;

/**
 * FOTA information of an agent and partner, handed to OnLorvevelFotaStatusClientAppListener.
 */
public class DualFotaInfo {
}
