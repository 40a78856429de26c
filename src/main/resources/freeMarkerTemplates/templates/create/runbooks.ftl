# Runbook: from model to test suite

1. `torrotro analyze <project>`: check the model and map its state space.
2. `torrotro sample <project>`: sample scenarios into `products/run-source/samples.json`.
3. `torrotro ensemble <project>`: pick a suite with `rankingFunction`.
4. `torrotro gen-scripts <project>` or `torrotro gen-book <project>`: write scripts or a test book.
5. `torrotro run <project>`: run the suite; `torrotro report <project>` reports it.
