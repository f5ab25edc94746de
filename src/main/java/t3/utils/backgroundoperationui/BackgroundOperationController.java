package t3.utils.backgroundoperationui;

/**
 * Handed out by the controller; nothing calls a member of it.
 */
public class BackgroundOperationController {
}
