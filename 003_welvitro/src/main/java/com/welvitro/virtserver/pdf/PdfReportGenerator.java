package com.welvitro.virtserver.pdf;

import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Writes the audit and the summary report as a plain text PDF (A4) that lists every posted field;
 * lists and objects are listed one entry a line, indented under their field.
 */
public class PdfReportGenerator {

    private static final PDFont TITLE_FONT = PDType1Font.HELVETICA_BOLD;
    private static final PDFont FONT = PDType1Font.HELVETICA;
    private static final float TITLE_SIZE = 14;
    private static final float SIZE = 10;
    /**
     * Every line, the title included, moves y down 14 points. A4's 841.89-point height less the
     * 50-point margins at top and bottom therefore holds 53 body lines on each following page.
     */
    private static final float LEADING = 14;
    private static final float MARGIN = 50;

    public File generatePdf(PdfAuditData data) throws IOException {
        return write("audit", "Audit log", data.getFields());
    }

    public File generatePdf(PdfSummaryData data) throws IOException {
        return write("summary", "Summary", data.getFields());
    }

    private File write(String fileName, String title, Map<String, Object> fields) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            addValue(lines, "", field.getKey(), field.getValue());
        }

        // The prefixes "audit" and "summary" meet createTempFile's three-character minimum.
        // deleteOnExit removes the file when the JVM exits, so the caller must use it before then.
        File pdf = File.createTempFile(fileName, ".pdf");
        pdf.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            PDRectangle pageSize = PDRectangle.A4;
            // A4's 595.28-point width less both margins leaves 495.28 points for text.
            float width = pageSize.getWidth() - 2 * MARGIN;
            PDPage page = new PDPage(pageSize);
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            float y = pageSize.getHeight() - MARGIN;
            // The extra LEADING leaves one blank line between the title and the first field.
            y = writeLine(content, TITLE_FONT, TITLE_SIZE, printable(TITLE_FONT, title), y) - LEADING;
            for (String line : lines) {
                for (String part : wrap(printable(FONT, line), width)) {
                    // Checked before each line is drawn, so a new page is opened only when another
                    // line is due and y has passed the bottom margin.
                    if (y < MARGIN) {
                        // The page's stream must be closed before the next page's stream is opened
                        // and before save.
                        content.close();
                        page = new PDPage(pageSize);
                        document.addPage(page);
                        content = new PDPageContentStream(document, page);
                        y = pageSize.getHeight() - MARGIN;
                    }
                    y = writeLine(content, FONT, SIZE, part, y);
                }
            }
            content.close();
            document.save(pdf);
        }
        return pdf;
    }

    private static void addValue(List<String> lines, String indent, String name, Object value) {
        // List items have no name and get "- ". On a header line, trim drops the space after the
        // colon, giving for example "tags:" with the items below it.
        String prefix = indent + (name == null ? "- " : name + ": ");
        if (value instanceof Map) {
            lines.add(prefix.trim());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                addValue(lines, indent + "    ", String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            lines.add(prefix.trim());
            for (Object item : (List<?>) value) {
                addValue(lines, indent + "    ", null, item);
            }
        } else {
            // Each line of a multi-line value becomes its own output line. Later lines are
            // indented four spaces past indent, e.g. "note: a\nb" gives "note: a" and "    b". A
            // null value prints as "null".
            for (String text : String.valueOf(value).split("\\r?\\n")) {
                lines.add(prefix + text);
                prefix = indent + "    ";
            }
        }
    }

    private static float writeLine(PDPageContentStream content, PDFont font, float size, String text, float y)
            throws IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(MARGIN, y);
        content.showText(text);
        content.endText();
        return y - LEADING;
    }

    /**
     * The standard fonts know only the Latin-1 style characters of their encoding; any other
     * character is printed as '?'.
     */
    private static String printable(PDFont font, String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Tabs become spaces first. Any other control character the font can encode is printed as
        // a space.
        for (char c : text.replace('\t', ' ').toCharArray()) {
            try {
                // PDFBox throws IllegalArgumentException for a character outside the font's
                // encoding; that case is caught below.
                font.encode(String.valueOf(c));
                sb.append(Character.isISOControl(c) ? ' ' : c);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static List<String> wrap(String text, float width) throws IOException {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (textWidth(text.substring(start)) > width) {
            // Every part takes at least one character, so even a character wider than the line
            // moves start on and the loop ends.
            int end = start + 1;
            while (end < text.length() && textWidth(text.substring(start, end + 1)) <= width) {
                end++;
            }
            // A break inside a word moves back to just after the last space since start, and the
            // space stays at the end of this part. With no such space, the word is cut at the
            // width.
            int space = text.lastIndexOf(' ', end);
            if (space > start && end < text.length() && text.charAt(end) != ' ') {
                end = space + 1;
            }
            parts.add(text.substring(start, end));
            start = end;
        }
        // The remainder fits, and it may be empty, so every input yields at least one part.
        parts.add(text.substring(start));
        return parts;
    }

    private static float textWidth(String text) throws IOException {
        // Glyph widths are in thousandths of the font size: a 500-unit glyph at size 10 is 5
        // points wide.
        return FONT.getStringWidth(text) / 1000 * SIZE;
    }
}
