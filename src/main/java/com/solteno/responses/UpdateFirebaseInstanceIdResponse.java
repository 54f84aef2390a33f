package com.solteno.responses;

/**
 * Reply to UpdateFirebaseInstanceId (the whole reply object). The app reads no field of it,
 * only the response code.
 */
public class UpdateFirebaseInstanceIdResponse extends TaxiMessageResponse {
}
