package com.lorvevel.libfota1568.fota.fotaInfo;

/**
 * FOTA information of one device, handed to OnLorvevelFotaStatusClientAppListener.
 */
public class SingleFotaInfo {
}
