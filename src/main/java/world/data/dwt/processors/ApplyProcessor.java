/*
 * Turns a template graph into an ordered series of consumer calls. apply first merges the bundled
 * dwt.ttl vocabulary into the template, then ranks the nodes reached through dct:requires.
 * Required nodes that require nothing get dwt:order 0, and each later round gives a node the
 * highest order among its requirements plus one, writing every order into the traversal graph.
 * Finally it copies both graphs into one plain model and walks the ordered nodes from lowest to
 * highest. Each node goes to every registered consumer whose RDF type it carries.
 */
package world.data.dwt.processors;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.Lang;
import org.apache.jena.vocabulary.RDF;

import world.data.dwt.DWT;
import world.data.dwt.consumers.BaseConsumer;

public class ApplyProcessor {

    /**
     * Maps an RDF type to the consumer run for nodes of that type; this map's iteration order
     * decides which consumer runs first when a node has several matching types.
     */
    private final ImmutableMap<Resource, BaseConsumer> typeMap;
    private static final String PREFIXES =
            "PREFIX dwt: <https://templates.data.world/>\n"
                    + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
                    + "PREFIX dct: <http://purl.org/dc/terms/> \n\n";

    public ApplyProcessor(Map<Resource, BaseConsumer> typeMap) {
        // Guava's copyOf takes an immutable snapshot, so later changes to the caller's map have no
        // effect here, and it rejects null keys or values.
        this.typeMap = ImmutableMap.copyOf(typeMap);
    }

    public void apply(Model templateGraph, Map<CharSequence, Object> context) {
        this.apply(templateGraph, ModelFactory.createDefaultModel(), context);
    }

    /**
     * This method accepts a template. It traverses the template and executes
     * consumers for the concepts in the graph.
     *
     * @param templateGraph graph representing the template.
     * @param traversalGraph graph describing the order of traversal
     * @param context data to be augmented into the placeholders in the template
     */
    public void apply(Model templateGraph, Model traversalGraph, Map<CharSequence, Object> context) {
        // Reads the classpath resource dwt.ttl, found beside this class, into the caller's
        // template graph as Turtle; the template is changed in place, and the RDFS views below see
        // these vocabulary triples.
        try (final InputStream inputStream = ApplyProcessor.class.getResourceAsStream("dwt.ttl")) {
            templateGraph.read(inputStream, "", Lang.TURTLE.getName());
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        QueryExecution iterExecution;
        ResultSet results;
        // initialize the base-level dependencies, assign order 0
        iterExecution = QueryExecutionFactory.create(
                PREFIXES +
                        "SELECT DISTINCT ?x ?o {\n" +
                        "  ?child dct:requires ?x .  \n" +
                        "  FILTER NOT EXISTS { \n" +
                        "    ?x dct:requires ?owner. \n" +
                        "  }\n" +
                        "  BIND(0 as ?o)\n" +
                        "}",
                ModelFactory.createRDFSModel(templateGraph)
        );
        // Runs over an RDFS inference view, so requires links implied by the vocabulary count too;
        // the rows are consumed at the top of the loop.
        results = iterExecution.execSelect();

        // Decremented only in rounds whose follow-up query returned rows, because the
        // short-circuit in the break test skips the decrement once results are empty.
        int tries = 100;  // limit to 100 iterations to find query order
        while(true) {
            InfModel unionModel = ModelFactory.createRDFSModel(ModelFactory.createUnion(templateGraph, traversalGraph));

            results.forEachRemaining(result -> {
                final Resource x = result.getResource("x");
                final Literal o = result.getLiteral("o");

                // Records each ranked node as x dwt:order o in the traversal graph; in the first
                // round every o is 0.
                traversalGraph.add(x, DWT.order, o);
            });

            iterExecution.close();
            // assign query order based on the base order of the dependencies
            iterExecution = QueryExecutionFactory.create(
                    PREFIXES +
                            "SELECT DISTINCT ?x (MAX(?order) + 1 AS ?o) {\n" +
                            "  ?x dct:requires/dwt:order ?order . \n" +
                            "  FILTER NOT EXISTS { ?x a dwt:Buildable . }\n" +
                            "  FILTER NOT EXISTS { \n" +
                            "    ?x dct:requires ?anyParent. \n" +
                            "    FILTER NOT EXISTS { ?anyParent a dwt:Buildable. }\n" +
                            "  }\n" +
                            "}\n" +
                            "GROUP BY ?x",
                    unionModel
            );

            // A node is ranked only if it is not itself dwt:Buildable and every node it requires
            // is dwt:Buildable and has an order: requirements ordered 0 and 2 give it 3.
            results = iterExecution.execSelect();
            if (!results.hasNext() || tries-- <= 0) break;
        }

        // Throws once the counter is used up, so no consumer runs for that template.
        if (tries <= 0) throw new RuntimeException("more than 100 iterations of dependency checking - probably infinite loop");

        // Copies every union triple into a plain model without inference; this same model is what
        // consumers receive and what the type checks below read.
        Model unionModel = ModelFactory.createDefaultModel();
        unionModel.add(ModelFactory.createUnion(templateGraph, traversalGraph));
        iterExecution.close();
        iterExecution = QueryExecutionFactory.create(
                PREFIXES +
                        "SELECT DISTINCT ?x ?o {\n" +
                        "  ?x dwt:order ?o . \n" +
                        "}\n" +
                        "ORDER BY ?o ?x",
                unionModel
        );

        results = iterExecution.execSelect();

        // Rows come sorted by order, then by node, so lower-ranked requirements are handled first;
        // a node with several order values appears once per value.
        results.forEachRemaining(result -> {
            final Resource resource = result.get("x").asResource();


            typeMap.forEach((type, typeConsumer) -> {
                // Every consumer whose type the node has runs in turn, so one node can trigger
                // several consumers.
                if (resource.hasProperty(RDF.type, type)) {
                    typeConsumer.execute(resource, context, unionModel);
                }
            });
        });
        iterExecution.close();
    }
}
