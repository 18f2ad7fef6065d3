package com.welvitro.servicev.core.model;

/**
 * The answer a Virt gave to a request.
 */
public interface VirtResponse {
}
