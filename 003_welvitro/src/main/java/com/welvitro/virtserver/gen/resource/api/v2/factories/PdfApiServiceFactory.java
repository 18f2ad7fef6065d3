/*
 * Creates one PdfApiServiceImpl when the class initializes and returns that same object every
 * time.
 */
package com.welvitro.virtserver.gen.resource.api.v2.factories;

import com.welvitro.virtserver.gen.resource.api.v2.PdfApiService;
import com.welvitro.virtserver.gen.resource.api.v2.impl.PdfApiServiceImpl;

public class PdfApiServiceFactory {

	private final static PdfApiService pdfApiService = new PdfApiServiceImpl();

	public static PdfApiService getPdfApi() {
		return pdfApiService;
	}

}
