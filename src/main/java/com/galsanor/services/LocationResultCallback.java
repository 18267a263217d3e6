/*
 * Receives the result of an asynchronous location lookup, or null on failure.
 */
package com.galsanor.services;

import com.galsanor.representations.LocationEntity;

public interface LocationResultCallback
{
    public void locationFound(LocationEntity loc);
}
