/*
 * A BaseHttpListener built with null whose onStart, onSuccess, onFail and onCompleted overrides
 * all do nothing.
 */
package com.aldezo.selfpay.http;

public class ResponeListener extends BaseHttpListener<Object> {
    public ResponeListener() {
        super(null);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(Object jsonObj) {

    }

    @Override
    public void onFail() {

    }

    @Override
    public void onCompleted() {

    }
}
