package CylaLor;

/**
 * Declares no members of its own. Every algorithm that CipherInitializer creates derives from it.
 */
public abstract class CipherBase extends CipherAlgorithm
{
}
