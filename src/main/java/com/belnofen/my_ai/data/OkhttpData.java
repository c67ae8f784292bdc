/*
 * Callback that hands one result string to its implementer on success.
 */
package com.belnofen.my_ai.data;

public interface OkhttpData {
    void onSuccess(String data);
}
