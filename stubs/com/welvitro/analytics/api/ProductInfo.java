// Stand-in for the analytics service (com.welvitro.analytics): it sends nothing anywhere.
package com.welvitro.analytics.api;

public interface ProductInfo {

    String getName();

    String getVersion();
}
