package com.caldaza.model;

import android.util.Base64;

import com.caldaza.utils.EncryptionUtils;

/**
 * A platform answer: {"data": Base64 of the Blowfish-encrypted JSON}.
 */
public class EncodedResponse {
    private String data;

    public String getData() {
        return data;
    }

    /** Decodes data as RestfulApi.decode does; null when there is none. */
    public String getDecodedData() {
        if (data == null) {
            return null;
        }
        return EncryptionUtils.decryptionDataBlowfish(Base64.decode(data, Base64.DEFAULT));
    }

    @Override
    public String toString() {
        return "EncodedResponse{data=" + data + "}";
    }
}
