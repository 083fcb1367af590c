// Stand-in for Forge's ModelData: extra data a baked model is drawn with.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
