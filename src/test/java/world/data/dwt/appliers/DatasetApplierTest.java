/*
 * Checks that a dataset typed as both Dataset and ReferenceDataset is not marked for creation, and
 * that deciding this sends no HTTP request through the applier's RequestProcessor.
 */
package world.data.dwt.appliers;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Test;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwDatasetApi;
import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.processors.RequestProcessor;

class DatasetApplierTest {

    @Test
    void aReferenceDatasetIsNeverCreatedNorLookedUp() {
        Model model = ModelFactory.createDefaultModel();
        Resource agent = model.createResource().addProperty(DCTerms.identifier, "acme");
        Resource dataset = model.createResource()
                .addProperty(RDF.type, DWT.Dataset)
                .addProperty(RDF.type, DWT.ReferenceDataset)
                .addProperty(DWT.owner, agent)
                .addProperty(DCTerms.identifier, "elsewhere");
        // Every request sent through this client throws an AssertionError, so the test fails if
        // the RequestProcessor is asked to call the API.
        OkHttpClient noNetwork = new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new AssertionError("no request expected: " + chain.request());
        }).build();

        DatasetApplier applier = new DatasetApplier(dataset, Map.of(), new RequestProcessor(noNetwork), new File("."), false,
                new DdwDatasetApi(DwtUtils.createApiUrl(), false), new DdwFileUploadApi(DwtUtils.createApiUrl(), false), model, false);

        // The answer must come from the dataset's types in the model, since any request through
        // the processor would have hit the throwing interceptor.
        assertFalse(applier.shouldCreateNewResource());
    }
}
