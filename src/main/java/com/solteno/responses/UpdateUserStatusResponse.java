package com.solteno.responses;

/**
 * Reply to UpdateUserStatus (the "d" object). The app reads no field of it, only the response
 * code.
 */
public class UpdateUserStatusResponse extends TaxiMessageResponse {
}
