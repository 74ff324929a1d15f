package CylaLor;

/**
 * Declares no members of its own. init casts to this type to call setKey and setIV.
 */
public abstract class CipherBase extends CipherAlgorithm
{
}
