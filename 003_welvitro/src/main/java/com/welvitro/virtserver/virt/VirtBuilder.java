/*
 * Builds a Virt from an uploaded stream, a remote virt state and a password, and names the content
 * types it handles.
 */
package com.welvitro.virtserver.virt;

import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;

import java.io.InputStream;
import java.util.List;

public interface VirtBuilder {

    Virt build(InputStream stream, RemoteVirtState state, String password) throws Exception;

    List<String> getContentTypes();

}
