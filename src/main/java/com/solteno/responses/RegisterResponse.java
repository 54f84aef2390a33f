package com.solteno.responses;

/**
 * Reply to AddAppUserLocallyForEkstra (the "d" object). The app reads no field of it, and
 * SendMessageTask reports it as a success whatever it holds.
 */
public class RegisterResponse extends TaxiMessageResponse {
}
