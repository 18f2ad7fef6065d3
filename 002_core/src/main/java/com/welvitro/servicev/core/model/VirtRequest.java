package com.welvitro.servicev.core.model;

/**
 * A request received by a Virt.
 */
public interface VirtRequest {
}
