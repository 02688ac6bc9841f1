package com.amazonaws.ivs.player;

/**
 * A part of the player that runs under an experiment.
 */
interface Experimental {
    Experiments.Experiment getDescription();
}
