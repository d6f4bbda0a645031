/*
 * Feeds single source URLs for a file f.csv of dataset acme/sales to SourceFileUrlType and checks
 * which resources it adds to the test's Jena model. JUnit builds a new instance for each test
 * method, so each test starts with an empty model. Printed output is captured so logged messages
 * can be checked.
 */
package world.data.dwt.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Test;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

class SourceFileUrlTypeTest {

    private final Model model = ModelFactory.createDefaultModel();
    private final Resource dataset = model.createResource("http://tmp/dataset-acme_sales");

    /**
     * Extracts one file url into the model, answering what was printed.
     */
    private String extract(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Redirected so printed messages can be asserted, and restored in finally even when
        // extraction throws.
        System.setOut(new PrintStream(out, true));
        try {
            SourceFileUrlType.extractSourceFileAndUpdateTemplateModel(model, "acme", "sales", "http://tmp/", url, "f.csv", dataset);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    private Resource file() {
        // next() throws if no resource has that filename, which fails the test.
        return model.listSubjectsWithProperty(DWT.filename, "f.csv").next();
    }

    @Test
    void aQueryResultsUrlBecomesAFile() {
        extract("https://localhost/v0/queries/q1/results");
        assertTrue(file().hasProperty(RDF.type, DWT.File));
        assertEquals(dataset, file().getPropertyResourceValue(DWT.owner));
        assertEquals("http://tmp/query-q1", file().getPropertyResourceValue(DWT.query).getURI());
    }

    @Test
    void aProxyDownloadUrlBecomesASourceEvenFromAnotherDataset() {
        // The URL names dataset other while the current one is sales; the Source keeps acme_other
        // as its reference dataset and a message is printed.
        String printed = extract("https://localhost/queries/acme/other/q2/result_download?parameters&fileName=query_results&mimetype=text/turtle");
        assertTrue(file().hasProperty(RDF.type, DWT.Source));
        assertEquals("acme_other", file().getProperty(DWT.referenceDataset).getString());
        assertEquals("http://tmp/query-q2", file().getPropertyResourceValue(DWT.query).getURI());
        assertTrue(printed.contains("Obtained source file[f.csv] from differing dataset[other] instead of current dataset[sales]"), printed);

        // The same proxy form with a sparql-results+json media type is accepted as well.
        extract("https://localhost/queries/acme/sales/q5/result_download?parameters&fileName=query_results&mimetype=application/sparql-results+json");
        assertTrue(model.contains(null, DWT.query, model.createResource("http://tmp/query-q5")));
    }

    @Test
    void aShortenedUrlBecomesASourceOfAReferenceQuery() {
        // A shortened /s/ URL carries only the query id, so the query becomes a ReferenceQuery
        // identified by q3.
        extract("https://localhost/s/q3?filename=query_results");
        Resource query = file().getPropertyResourceValue(DWT.query);
        assertTrue(file().hasProperty(RDF.type, DWT.Source));
        assertTrue(query.hasProperty(RDF.type, DWT.ReferenceQuery));
        assertEquals("q3", query.getProperty(DCTerms.identifier).getString());
    }

    @Test
    void anUnsupportedMediaTypeFailsAndAnUnmatchedUrlIsSkipped() {
        assertThrows(UnsupportedOperationException.class, () ->
                extract("https://localhost/queries/acme/sales/q4/result_download?parameters&fileName=query_results&mimetype=text/csv"));
        assertTrue(extract("https://elsewhere.test/data.csv").contains("Unsupported 'f.csv' file"));
        // Neither the failing nor the skipped call left anything in the model.
        assertTrue(model.isEmpty());
    }

    @Test
    void parsesTheQueryIdFromASourceUrl() {
        assertEquals("abc", DwtUtils.parseQueryIdFromSourceUrl("https://localhost/v0/queries/abc/results", "https://localhost/v0/queries"));
        // A URL without the trailing results segment throws instead of returning a partial id.
        assertThrows(StringIndexOutOfBoundsException.class, () ->
                DwtUtils.parseQueryIdFromSourceUrl("https://localhost/v0/queries/abc", "https://localhost/v0/queries"));
    }
}
