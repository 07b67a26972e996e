package briletix.framework.openapi.codegen;

import org.openapitools.codegen.languages.JavaClientCodegen;

/**
 * Stand-in for the framework's Java client generator, which no registry serves: openapi-generator
 * loads it by class name, and its own Java client generator does the generation.
 */
public class CronapiJavaCodegen extends JavaClientCodegen {
}
