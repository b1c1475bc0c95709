/*
 * Reports the constant G5 generation; the activator registers it as the generation service.
 */
package com.ur.boot.g5.internal;

import com.ur.polyscope.platform.api.GenerationService;

public class GenerationServiceImpl implements GenerationService {

    @Override
    public GenerationService.Generation getGeneration() {
        return GenerationService.Generation.G5;
    }

}
