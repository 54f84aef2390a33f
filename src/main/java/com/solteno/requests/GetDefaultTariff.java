package com.solteno.requests;

/**
 * Named by SendMessageTask's reply routing only; nothing sends it yet.
 */
public class GetDefaultTariff {
}
