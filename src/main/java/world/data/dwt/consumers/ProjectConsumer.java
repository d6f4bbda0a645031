/*
 * Applies a project resource to the remote API through a ProjectApplier. The applier receives a
 * project API client, a file upload client, the local directory and the preprocess flag. When the
 * applier says the project must be created, it is created. Otherwise only a skip message is
 * printed and no update is sent. detailResource then runs in both cases.
 */
package world.data.dwt.consumers;

import java.io.File;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.api.DdwProjectApi;
import world.data.dwt.appliers.ProjectApplier;
import world.data.dwt.dto.ProjectDto;
import world.data.dwt.processors.RequestProcessor;

public class ProjectConsumer extends BaseConsumer {

    private final File dir;
    private final boolean preprocess;

    public ProjectConsumer(
            HttpUrl apiUrl,
            boolean debugMode,
            File dir,
            boolean preprocess,
            boolean allowCleanup,
            RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
        this.dir = dir;
        this.preprocess = preprocess;
    }

    @Override
    public void execute(Resource project, Map<CharSequence, Object> context, Model templateGraph) {
        DdwProjectApi api = new DdwProjectApi(this.apiUrl, debugMode);
        DdwFileUploadApi fileUploadApi = new DdwFileUploadApi(this.apiUrl, debugMode);
        ProjectApplier applier = new ProjectApplier(project, context, requestProcessor, dir, preprocess, api, fileUploadApi, templateGraph, allowCleanup);
        ProjectDto dto = applier.getDto();

        // Unlike the dataset path, the else branch here calls no update method. An existing
        // project's own fields are left unchanged before detailResource runs.
        if (applier.shouldCreateNewResource()) {
            System.out.println(String.format("Creating %s %s", dto.getType(), dto.getFormattedIdentifier()));
            applier.createResource();
        } else {
            System.out.println(String.format("Skipping creation of %s %s", dto.getType(), dto.getFormattedIdentifier()));
        }
        applier.detailResource();
    }

}
