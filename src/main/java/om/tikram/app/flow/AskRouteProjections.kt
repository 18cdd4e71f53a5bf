/*
 * Turns flow state into what the screen shows: gas-hold controls and the answer retry control for
 * a describe safety recovery, meter rows from a job spec's hypotheses, facts from answered
 * question cards, and the opener greeting. Each function reads its inputs and builds a fresh
 * result without changing state. The only deferred action is the retry closure, and it checks the
 * model again when it runs. The opener compares the neutral string with its English source to tell
 * whether a translation exists.
 */
package om.tikram.app.flow

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.design.Hypothesis
import om.tikram.app.design.UnderstoodFact

/**
 * A gas hold needs its source when it has no source thread and is not the
 * pinned event.
 */
fun gasRecoveryNeedsSource(
    recovery: DescribeSafetyRecovery.Hold,
    pinnedEventId: String?
): Boolean {
    // A missing or unreadable class becomes null, so the hold is not treated as gas.
    val safetyClass = runCatching { recovery.card.string("class") }.getOrNull()
    return safetyClass == "gas" &&
        recovery.sourceThreadId == null && pinnedEventId != recovery.eventId
}

fun describeRecoveryGasControls(
    model: FlowModel,
    recovery: DescribeSafetyRecovery.Hold,
    valve: GasValveInThread?,
    serverValve: GasValveInThread?
): DescribeRecoveryGasControls {
    // A hold that is not the model's current recovery gets every flag off.
    if (model.describeSafetyRecovery != recovery) {
        return DescribeRecoveryGasControls(false, false, false, false, false)
    }
    // An unknown server answer counts as not shut; only an explicit no does.
    val shut = serverValve?.answeredYes == false
    val shutAcked = model.describeRecoveryGasAcked
    val recorded = valve?.questionId
    val recordedGasWasCheckedByServer =
        serverValve?.answeredYes == true && recorded != null
    // After the gas is acknowledged, a shut valve or an Unsafe gate marks the hold as just
    // reopened until the model records the reopen.
    val justReopened =
        shutAcked &&
            !model.describeRecoveryGasReopened &&
            (shut || model.gasValveGate == GasValveGate.Unsafe)
    // Still waiting unless the valve question is out as an open ask.
    val checkingShutState =
        shutAcked &&
            model.gasValveGate == GasValveGate.Asking &&
            !recordedGasWasCheckedByServer &&
            (shut || recorded == null || model.questions[recorded]?.state != "asked")
    val canCheckSafe = model.canRecheckDescribeRecoveryGasHold()
    // Example: acknowledged, not just reopened, and server confirmed yes but recheck unavailable
    // gives false, so the action is hidden; a pending turn also hides it.
    val showAction = !(
        model.turnPending ||
            (!justReopened && shutAcked && (!recordedGasWasCheckedByServer || !canCheckSafe))
        )
    // True only while the recorded valve question is open as asked and has no answer, either from
    // the thread or held locally.
    val gasReported =
        shutAcked &&
            model.gasValveGate == GasValveGate.Asking &&
            recorded != null &&
            valve?.answeredYes == null &&
            !model.answers.containsKey(recorded) &&
            model.questions[recorded]?.state == "asked" &&
            !model.turnPending
    // Offered when the server confirmed the valve, or while still checking a valve that was never
    // shut or reopened, and only if a recheck is possible and no turn is pending.
    val showForceRecheck =
        canCheckSafe &&
            (
                recordedGasWasCheckedByServer ||
                    (checkingShutState && !justReopened && !shut && !model.describeRecoveryGasReopened)
            ) &&
            !model.turnPending
    return DescribeRecoveryGasControls(
        showAction,
        gasReported,
        checkingShutState,
        shut,
        justReopened,
        showForceRecheck
    )
}

fun describeRecoveryAnswerControl(
    model: FlowModel,
    recovery: DescribeSafetyRecovery,
    valveQuestionId: String? = null
): DescribeRecoveryAnswerControl? {
    if (model.describeSafetyRecovery != recovery) return null
    // A hold has no question of its own, so without a valve question id there is no control.
    val questionId = when (recovery) {
        is DescribeSafetyRecovery.Question -> recovery.questionAskId
        is DescribeSafetyRecovery.Hold -> valveQuestionId ?: return null
    }
    // The latest optimistic answer for this question on the recovery's thread wins.
    val visible = model.visibleOptimisticCardAnswers().lastOrNull {
        it.questionId == questionId && it.threadId == recovery.threadId
    } ?: return null
    return DescribeRecoveryAnswerControl(
        label = visible.label,
        failed = visible.failed,
        retry = if (!visible.failed || model.turnPending) {
            null
        } else {
            {
                // The recovery or thread may have changed since composition.
                if (model.describeSafetyRecovery == recovery &&
                    model.threadId == recovery.threadId
                ) {
                    model.retryOptimistic(visible.clientMessageId)
                }
            }
        }
    )
}

fun meterRows(spec: JobSpec?): List<Hypothesis> {
    // Hypotheses with blank labels are dropped. For a group like "llm.wiring", the cause is
    // "wiring", the category comes only from the trade, and no previous percent is kept.
    val rows = spec?.hypotheses
        ?.mapNotNull { hypothesis ->
            val label = hypothesis.label?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val llmCause = LLM_CAUSE.matchEntire(hypothesis.group)?.groupValues?.get(1)
            Hypothesis(
                label,
                categoryKey(
                    if (llmCause == null) hypothesis.trade ?: hypothesis.group else hypothesis.trade
                ),
                percent(hypothesis.p),
                if (llmCause == null) hypothesis.wasP?.let(::percent) else null,
                llmCause
            )
        } ?: emptyList()
    // Up to four rows with a likelihood are kept; if none have one, every row is returned
    // uncapped.
    val causes = rows.filter { it.likelihood != null }
    return if (causes.isEmpty()) rows else causes.take(4)
}

// LLM diagnoses carry no usable likelihood, so their meter stays at 0.
fun diagnosisMeterPercent(group: String?, p: Double?): Int =
    when {
        group?.startsWith("llm.") == true -> 0
        else -> percent(p)
    }

/**
 * Facts derived from answered question cards. Nothing here is stored.
 */
fun understoodFacts(
    messages: List<Message>,
    questions: Map<String, QuestionAsk>,
    dontKnow: String,
    notDone: String
): List<UnderstoodFact> =
    messages
        .filter { it.kind == "question_card" }
        .mapNotNull { msg ->
            val qid = msg.card?.string("question_ask_id") ?: return@mapNotNull null
            // A question id seen in more than one session yields no fact.
            if (questionSessionContexts(messages, qid).size > 1) return@mapNotNull null
            val q = questions[qid] ?: return@mapNotNull null
            if (q.state != "answered") return@mapNotNull null
            val label = q.text?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val value =
                answerForCard(
                    msg,
                    messages,
                    q.chips,
                    dontKnow,
                    notDone
                ) ?: return@mapNotNull null
            UnderstoodFact("$label: $value")
        }

/**
 * Collects distinct session ids of the cards for one question; cards without a session id do not
 * count toward the limit.
 */
internal fun questionSessionContexts(messages: List<Message>, questionId: String): Set<String> =
    messages.asSequence()
        .filter {
            it.kind == "question_card" && it.card?.string("question_ask_id") == questionId
        }
        .mapNotNull { it.sessionId }
        .toSet()

/**
 * Uses the neutral opener when the locale is English or the neutral string is
 * translated; otherwise falls back to the plain opener.
 */
@Composable
fun describeOpener(): String {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val neutral = stringResource(R.string.akd_hello_neutral)
    // Keyed on context and configuration, so the English lookup reruns only when either changes.
    val englishSource = remember(context, configuration) {
        englishSource(context, configuration, R.string.akd_hello_neutral)
    }
    // The first locale decides; an empty locale list gives null, which counts as not English.
    val language = ConfigurationCompat.getLocales(configuration)[0]?.language
    return if (describeOpenerIsNeutral(language, neutral, englishSource)) {
        neutral
    } else {
        stringResource(R.string.akd_hello)
    }
}

/**
 * Example: with "fr", a neutral string equal to its English source means it is untranslated, so
 * false; if the English lookup failed, a non-English locale is also false.
 */
fun describeOpenerIsNeutral(
    language: String?,
    neutral: String,
    englishSource: String?
): Boolean =
    language == "en" || (englishSource != null && neutral != englishSource)

private fun englishSource(context: Context, configuration: Configuration, id: Int): String? =
    runCatching {
        val english =
            Configuration(configuration).apply { setLocale(Locale.ENGLISH) }
        context.createConfigurationContext(english)?.resources?.getString(id)
    }.getOrNull()

// Captures the cause from an LLM diagnosis group.
private val LLM_CAUSE = Regex("""llm\.([a-z]+)""")
