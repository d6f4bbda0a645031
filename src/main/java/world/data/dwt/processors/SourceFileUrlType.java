package world.data.dwt.processors;

import com.google.common.collect.ImmutableSet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;

/**
 * Enum constant representing the urls of file types to be processed from data.world dataset model
 * 
 */
public enum SourceFileUrlType {

    QUERY_URL {
		@Override
		public Matcher getMatcher(String fileUrl) {
			return DwtUtils.QUERY_API_URL.matcher(fileUrl);
		}

		@Override
		public void write(Matcher matcher, Model templateModel, String local, String filename, Resource owner) {
			String queryId = matcher.group(1);
			Resource query = ResourceFactory.createResource(local + "query-" + queryId);
			// Each call mints a new random file resource, so writing the same url twice adds two
			// distinct file nodes that point to the same query resource.
			Resource file = ResourceFactory.createResource(local + "file-" + UUID.randomUUID());
			templateModel.add(file, RDF.type, DWT.File);
			templateModel.add(file, DWT.owner, owner);
			templateModel.add(file, DWT.filename, ResourceFactory.createStringLiteral(filename));
			templateModel.add(file, DWT.query, query);
		}
	},

    /**
     * URL type to be processed from data.world dataset model
     * <p>
     * Url of the sparql query result download to be persisted as source file
     * <p>
     * Eg: url = {sparql proxy}/queries/{owner}/{datasetId}/{queryId}/result_download?parameters&amp;fileName=query_results&amp;mimetype={mimeType}
     * 
     */
    SOURCE_URL {
        @Override
        public Matcher getMatcher(String fileUrl) {
            // A url format reachable through the data.world sparql proxy
            Pattern saveDataExtractUrlPattern = Pattern.compile(String.format(SOURCE_URL_REGEX, DwtUtils.SPARQL_PROXY_URL, getOwner()));
            // The url is percent-decoded before matching, so an encoded url such as one with %26
            // or %3D still fits the literal "&" and "=" in the regex; a literal "+" stays a "+".
            return saveDataExtractUrlPattern.matcher(URLDecoder.decode(fileUrl.replace("+", "%2B"), StandardCharsets.UTF_8));
        }

		@Override
		public void write(Matcher matcher, Model templateModel, String local, String filename, Resource owner) {
			String queryId = matcher.group("queryId");
			String mimeType = matcher.group("mimeType");
			// Only the two mime types in SUPPORT_MIME_TYPE are accepted; any other value stops the
			// whole extraction with an exception instead of skipping the file.
			if(!SUPPORT_MIME_TYPE.contains(mimeType)) {
				throw new UnsupportedOperationException("Unsupported media type : " + mimeType);
			}
			Resource query = ResourceFactory.createResource(local + "query-" + queryId);
			Resource file = ResourceFactory.createResource(local + "file-" + UUID.randomUUID());
			templateModel.add(file, RDF.type, DWT.Source);
			templateModel.add(file, DWT.owner, owner);
			templateModel.add(file, DWT.filename, ResourceFactory.createStringLiteral(filename));
			templateModel.add(file, DWT.query, query);
			// The reference dataset is stored as a plain literal "owner_datasetId", e.g. owner
			// "acme" and dataset "sales" give "acme_sales".
			templateModel.add(file, DWT.referenceDataset, String.format("%s_%s", matcher.group("owner"), matcher.group("datasetId")));
		}
    },

    /**
     * URL type to be processed from data.world dataset model
     * <p>
     * A shorter URL of sparql query to fetch response to be persisted as source file
     * <p>
     * Eg: url = {sparql proxy}/s/{queryId}...
     * 
     */
    SOURCE_SHORTCUT_URL {
        @Override
        public Matcher getMatcher(String fileUrl) {
            // A url format reachable through the data.world sparql proxy
            Pattern saveDataExtractUrlPattern = Pattern.compile(String.format(SOURCE_SHORTCUT_URL_REGEX, DwtUtils.SPARQL_PROXY_URL));
            return saveDataExtractUrlPattern.matcher(URLDecoder.decode(fileUrl, StandardCharsets.UTF_8));
        }

		@Override
		public void write(Matcher matcher, Model templateModel, String local, String filename, Resource owner) {
			String queryId = matcher.group("queryId");
			Resource query = ResourceFactory.createResource(local + "query-" + queryId);
			Resource file = ResourceFactory.createResource(local + "file-" + UUID.randomUUID());
			templateModel.add(file, RDF.type, DWT.Source);
			templateModel.add(file, DWT.owner, owner);
			templateModel.add(file, DWT.filename, ResourceFactory.createStringLiteral(filename));
			templateModel.add(file, DWT.query, query);
			// Only the shortcut form types the query and records its id, because no owner or
			// dataset is available from this url.
			templateModel.add(query, RDF.type, DWT.ReferenceQuery);
			templateModel.add(query, DCTerms.identifier, ResourceFactory.createStringLiteral(queryId));
		}
    };

    // regex for parsing url of the form -
    // "{sparql proxy}/queries/{owner}/{datasetId}/{queryId}/result_download?parameters&fileName=query_results&mimetype={mimeType}"
    private static final String SOURCE_URL_REGEX = "%s/queries/(?<owner>%s)/(?<datasetId>[^/]+)/(?<queryId>[^/]+)/result_download\\?parameters\\&fileName\\=query_results\\&mimetype\\=(?<mimeType>.+?(?=[&]|$))";
    
    /**
     * Compared with exact strings, so parameters such as "; charset=utf-8" make a mime type
     * unsupported.
     */
    private static final Set<String> SUPPORT_MIME_TYPE = ImmutableSet.of(
    		"text/turtle",
    		"application/sparql-results+json"
    		);
    
    // regex for parsing url of the form -
    // "{sparql proxy}/s/{queryId}..."
    private static final String SOURCE_SHORTCUT_URL_REGEX = "%s/s/(?<queryId>[^/?]++).+?";

    /*
     * Variables to be filled from outside in order to construct url for comparison
     */
    private String owner;
    private String dataset;

    /**
     * @return data.world dataset owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return data.world dataset id
     */
    public String getDataset() {
        return dataset;
    }

    /**
     * @param owner              data.world dataset owner
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @param dataset            data.world dataset id
     */
    public void setDataset(String dataset) {
        this.dataset = dataset;
    }
    
    /**
     * Gets the {@link Matcher} for the file url
     * 
     * @param fileUrl url of the file (in String) to be processed
     * 
     * @return {@link Matcher} for the file url
     */
    public abstract Matcher getMatcher(String fileUrl);

    /**
     * Adds the source file described by the matched url to the template model
     */
    public abstract void write(Matcher matcher, Model templateModel, String local, String filename, Resource owner);

    /**
     * Matches the url with each enumerated value {@link SourceFileUrlType} and
     * writes the first match into the template model
     * 
     * @param templateModel  model to be updated
     * @param ownerId        data.world user/owner id
     * @param datasetId      data.world dataset id to be converted
     * @param local          namespace prefix for the created resources
     * @param url            url of the file or query (in String) to be processed
     * @param filename       name of the source file
     * @param owner          dataset resource owning the source file
     */
    public static void extractSourceFileAndUpdateTemplateModel(
    								Model templateModel,
    								String ownerId,
    								String datasetId,
    								String local,
    								String url,
    								String filename,
    								Resource owner
    								) {
    	// Constants are tried in declaration order and only the first match is written, so
    	// reordering the enum changes which type claims a url.
    	boolean matchFound = false;
        for (SourceFileUrlType sourceFileUrlType : SourceFileUrlType.values()) {
        	// Owner and dataset live on the shared enum constants, so they are set before each
        	// getMatcher call and stay set after it returns; two concurrent calls can overwrite
        	// each other's values.
        	sourceFileUrlType.setOwner(ownerId);
        	sourceFileUrlType.setDataset(datasetId);
            Matcher matcher = sourceFileUrlType.getMatcher(url);
            // find() accepts a match anywhere in the url, while the static getMatcher below uses
            // matches(), which needs the whole url to fit; the same url can pass here and fail
            // there.
            if (matcher.find()) {
            	// Only SOURCE_URL captures a dataset id, so the mismatch check applies to it
            	// alone; a query from another dataset is still written, with only a message
            	// logged.
            	if(sourceFileUrlType == SourceFileUrlType.SOURCE_URL && !matcher.group("datasetId").equals(datasetId)) {
					System.out.println("Obtained source file["+ filename + "] from differing dataset["+ matcher.group("datasetId") + "] instead of current dataset["+ datasetId + "]");
				}
            	sourceFileUrlType.write(matcher, templateModel, local, filename, owner);
                matchFound = true;
                break;
            }
        }
        // An unmatched url writes nothing to the model; the file is skipped with a console message
        // instead of an exception.
        if (!matchFound) {
            System.out.println("Unsupported '"+ filename +"' file");
        }
    }
    
    public static Matcher getMatcher(String ownerId, String datasetId, String fileUrl) {
    	Matcher matcher;
        for (SourceFileUrlType sourceFileUrlType : SourceFileUrlType.values()) {
            sourceFileUrlType.setOwner(ownerId);
            sourceFileUrlType.setDataset(datasetId);
            matcher = sourceFileUrlType.getMatcher(fileUrl);
            if (matcher.matches()) {
            	return matcher;
            }
        }
		// Returns null when no constant matches the whole url, so callers check for null before
		// using the result.
		return null;
	}

}
