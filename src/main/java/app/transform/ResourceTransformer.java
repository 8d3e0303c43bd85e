/*
 * Contract for turning one Resource into another under the given Options.
 */
package app.transform;

import M0.Options;

import O0.Resource;

public interface ResourceTransformer {
    Resource transform(Resource resource, Options options);
}
