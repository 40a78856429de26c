/*
 * A genetic optimizer built on Jenetics. Each genotype encodes a subset of exactly suiteSize
 * samples, and fitness is the ranker's score of that subset. The engine evolves the genotypes for
 * a fixed number of generations, and the best genotype seen over the whole run is decoded into the
 * test plan.
 */
package torrotro.coverage;

import io.jenetics.EnumGene;
import io.jenetics.Optimize;
import io.jenetics.PartiallyMatchedCrossover;
import io.jenetics.SwapMutator;
import io.jenetics.engine.Codec;
import io.jenetics.engine.Codecs;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.util.ISeq;
import io.jenetics.util.RandomRegistry;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import torrotro.Main;
import torrotro.bprogram.TestPlan;
import torrotro.scenarios.Scenario;

/**
 * Evolves suites (subsets of the samples) with a genetic algorithm, maximizing their rank.
 * Runs on the calling thread, since the ranker calls into the model's JavaScript scope.
 */
public class GeneticOptimizer implements OptimizerInterface {

    private final double pCrossover;
    private final double pMutation;
    private final int generations;
    private final int maxPhenotypeAge;

    public GeneticOptimizer(double pCrossover, double pMutation, int generations, int maxPhenotypeAge) {
        this.pCrossover = pCrossover;
        this.pMutation = pMutation;
        this.generations = generations;
        this.maxPhenotypeAge = maxPhenotypeAge;
    }

    @Override
    public TestPlan optimize(Set<Scenario> samples, int suiteSize, ToDoubleFunction<Set<Scenario>> ranker) {
        // The samples are put in stable order first, so a seeded run encodes the same gene
        // alleles.
        Codec<ISeq<Scenario>, EnumGene<Scenario>> codec = Codecs.ofSubSet(ISeq.of(OptimizerInterface.inStableOrder(samples)), suiteSize);
        // Scopes Jenetics' randomness to the program's generator for the length of the evolution,
        // so seeded runs repeat.
        ISeq<Scenario> best = RandomRegistry.with(Main.RANDOM_GENERATOR, r -> {
            // Both alterers rearrange genes rather than inventing alleles, so each genotype keeps
            // distinct samples.
            Engine<EnumGene<Scenario>, Double> engine = Engine
                    .builder((ISeq<Scenario> s) -> ranker.applyAsDouble(new LinkedHashSet<>(s.asList())), codec)
                    .optimize(Optimize.MAXIMUM)
                    .maximalPhenotypeAge(maxPhenotypeAge)
                    .alterers(new PartiallyMatchedCrossover<>(pCrossover), new SwapMutator<>(pMutation))
                    .executor(Runnable::run)
                    .build();
            // At least one generation runs, even when generations is zero or negative.
            return codec.decode(engine.stream()
                    .limit(Math.max(1, generations))
                    .collect(EvolutionResult.toBestGenotype()));
        });
        return new TestPlan(new LinkedHashSet<>(best.asList()));
    }
}
