package com.welvitro.virtserver.pdf;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class PdfReportGeneratorTest {

    @Test
    public void auditReportIsAPdfListingThePostedFields() throws Exception {
        PdfAuditData data = new ObjectMapper().readValue(
                "{\"server\":\"localhost:9090\",\"entries\":[{\"virtName\":\"Pets\",\"activity\":\"Deploy\"}]}",
                PdfAuditData.class);

        File pdf = new PdfReportGenerator().generatePdf(data);

        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertTrue(new String(bytes, 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));
        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("server: localhost:9090"));
            assertTrue(text, text.contains("virtName: Pets"));
            assertTrue(text, text.contains("activity: Deploy"));
        }
    }
}
