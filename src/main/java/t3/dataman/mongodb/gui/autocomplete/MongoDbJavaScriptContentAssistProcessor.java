package t3.dataman.mongodb.gui.autocomplete;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.mongodb.megashell.MongoDbAutoCompleter;

/**
 * {@link MegaShellContentAssistProcessor} for JavaScript source code based on MongoDB.
 */
public class MongoDbJavaScriptContentAssistProcessor implements MegaShellContentAssistProcessor {

    /**
     * Empty array of context infos.
     */
    private static final IContextInformation[] CONTEXT_INFOS = new IContextInformation[0];

    /**
     * Auto-completion proposal characters.
     */
    private static final char[] COMPLETION_PROPOSAL_AUTO_ACTIVATION_CHARS = new char[] { '.', '{' };

    /**
     * Auto-activate context information characters.
     */
    private static final char[] CONTEXT_INFORMATION_AUTO_ACTIVATION_CHARS = new char[0];

    /**
     * MongoDB auto-completer.
     */
    private final MongoDbAutoCompleter autoCompleter;

    /**
     * Proposals are computed by the given auto-completer; this class only supplies the text before
     * the cursor and the activation settings.
     */
    public MongoDbJavaScriptContentAssistProcessor(MongoDbAutoCompleter autoCompleter) {

        this.autoCompleter = autoCompleter;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {

        // only scanning text up to offset-1, because the completion logic needs to know what was the
        // previous character in order to determine context-sensitive behavior.
        final String code
                = viewer.getTextWidget().getCharCount() <= 0 ? ""
                : viewer.getTextWidget().getText(0, Math.max(0, offset - 1));

        // The untrimmed offset is passed along with the shortened text.
        return autoCompleter.computeCompletionProposals(code, offset);
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {

        // Context information is never offered; the shared empty array is returned every time.
        return CONTEXT_INFOS;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {

        // Typing '.' or '{' opens the proposal list without an explicit request.
        return COMPLETION_PROPOSAL_AUTO_ACTIVATION_CHARS;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {

        return CONTEXT_INFORMATION_AUTO_ACTIVATION_CHARS;
    }

    @Override
    public String getErrorMessage() {

        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {

        return null;
    }

    public MongoDbAutoCompleter getMongoDbAutoCompleter() {

        return autoCompleter;
    }

}
