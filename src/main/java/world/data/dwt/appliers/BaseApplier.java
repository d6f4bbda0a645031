/*
 * Holds the state an applier needs to carry one template-graph resource onto the platform: the DTO
 * built from it, the template context, the request processor, the template graph and a cleanup
 * flag. Subclasses decide through shouldCreateNewResource whether the remote resource is missing
 * and build it in createResource. They may also override detailResource, which does nothing here.
 */
package world.data.dwt.appliers;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.dto.ResourceDto;
import world.data.dwt.processors.RequestProcessor;

public abstract class BaseApplier<T extends ResourceDto> {
  protected final Map<CharSequence, Object> context;
  protected final RequestProcessor requestProcessor;
  protected final Resource resource;
  protected final Model templateGraph;
  protected final T dto;
  /**
   * Subclasses check this before sending any delete request for stale remote files or queries.
   */
  protected final boolean allowCleanup;

  protected BaseApplier(T dto,
                        Resource resource,
                        Map<CharSequence, Object> context,
                        RequestProcessor requestProcessor,
                        Model templateGraph,
                        boolean allowCleanup) {
    this.dto = dto;
    this.context = context;
    this.requestProcessor = requestProcessor;
    this.resource = resource;
    this.templateGraph = templateGraph;
    this.allowCleanup = allowCleanup;
  }

  public T getDto() {
    return dto;
  }

  public Resource getResource() {
    return resource;
  }

  public Map<CharSequence, Object> getContext() {
    return this.context;
  }

  public Model getTemplateGraph() {
    return templateGraph;
  }

  public abstract boolean shouldCreateNewResource();

  public abstract void createResource();

  public void detailResource() {
    // no op by default; resource types with files or queries override this
  }

}
