package t3.utils.mongodb.megashell;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * Content assist processor of the shell tab's editor.
 */
public interface MegaShellContentAssistProcessor extends IContentAssistProcessor {
}
