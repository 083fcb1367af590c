// Stand-in for Forge's ModelProperty: a key for a value in model data.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
}
