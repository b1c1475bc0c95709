// Stand-in for the robot platform's API, which can't be had here: only what boot-g5 calls.
// It is compiled beside boot-g5 but not packed into it; the framework exports it as a system package.
package com.ur.polyscope.platform.api;

public interface GenerationService {

    enum Generation { G5 }

    Generation getGeneration();
}
