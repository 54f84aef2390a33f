package com.solteno.util;

import org.json.JSONObject;

/**
 * A company's default tariff as GetCompanyDefaultTariff returns it ("d" of the reply), kept
 * as it came.
 */
public class CompanyTariff {
    public final JSONObject Values;

    public CompanyTariff(JSONObject json) {
        Values = json;
    }
}
