/*
 * Runs one AlleRio scan for a preparation plan by copying the plan's rules into a temporary
 * workspace, building a command from that workspace, and executing it. Try-with-resources deletes
 * the workspace once execution returns or throws.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioExecutionResult;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationPlan;

import java.util.List;
import java.util.Objects;

public final class AlleRioScanRunner {

    public final AlleRioCommandFactory commandBuilder;

    public final AlleRioProcessRunner executor;
    private final AlleRioRuleMaterializer ruleMaterializer;

    public AlleRioScanRunner(
            AlleRioCommandFactory commandBuilder,
            AlleRioProcessRunner executor,
            AlleRioRuleMaterializer ruleMaterializer) {

        this.commandBuilder = Objects.requireNonNull(commandBuilder);
        this.executor = Objects.requireNonNull(executor);
        this.ruleMaterializer = Objects.requireNonNull(ruleMaterializer);
    }

    public AlleRioExecutionResult run(
            AlleRioPreparationPlan plan) {

        try (RuleWorkspace ruleWorkspace =
                this.ruleMaterializer.materializeRules(plan.languageResolution().language(), plan.selectedRuleFiles())) {
            AlleRioCommand command =
                    this.commandBuilder.buildCommandFromRules(plan.withSelectedRuleFiles(List.of()), ruleWorkspace);

            // The command must finish inside execute, because the rule files are deleted as soon
            // as the block exits; if that deletion fails, its IllegalStateException replaces the
            // result.
            return this.executor.execute(command);
        }
    }
}
