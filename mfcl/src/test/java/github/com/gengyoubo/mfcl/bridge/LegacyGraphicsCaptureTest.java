/*
 * Exercises the capture of legacy GL-style calls. LegacyWorldGraphics.begin opens a frame that
 * turns glBegin/glEnd, client-array draws and text into primitives carrying the current
 * LegacyRenderBridge matrix and render state. LegacyDisplayLists records calls and replays them
 * later through that same path, and LegacyGuiGraphics frames record screen commands in call order.
 * Only one frame may be open at a time, and the matrix stack must be balanced when it closes. The
 * last test checks post-processing: atlas UVs remapped to an icon's own range and side normals
 * turned outward.
 */
package github.com.gengyoubo.mfcl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LegacyGraphicsCaptureTest {
    /** Stands for the patched GL11 class: recordable calls ask the display lists first. */
    public static final class Gl {
        /**
         * The method returns early when record reports the call was stored in the display list
         * being built; otherwise the vertex goes straight to world graphics.
         */
        public static void glVertex3f(float x, float y, float z) {
            if (!LegacyDisplayLists.record(Gl.class, "glVertex3f(FFF)V", new double[] {x, y, z}))
                LegacyWorldGraphics.glVertex3f(x, y, z);
        }
    }

    /**
     * Fills the y normal with 0 and the last vertex component with -1, so callers give only
     * position, UV and the x and z normals.
     */
    private static LegacyVertexStream.Vertex vertex(float x, float y, float z, float u, float v, float nx, float nz) {
        return new LegacyVertexStream.Vertex(x, y, z, u, v, nx, 0, nz, -1);
    }

    @Test
    void immediateDrawingIsCapturedInModelSpaceWithItsState() {
        try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
            LegacyWorldGraphics.texture("minecraft:textures/atlas/blocks.png");
            // This translation comes before push, so it survives the later pop and also moves the
            // second primitive and the text.
            LegacyRenderBridge.translate(10, 0, 0);
            LegacyRenderBridge.push();
            // Rotating 90 degrees about z takes vertex (1, 0, 0) to (0, 1, 0), and the outer
            // translation then gives (10, 1, 0), the values asserted below.
            LegacyRenderBridge.rotate(90, 0, 0, 2);
            // Red 255 with alpha 128 becomes ARGB 0x80FF0000 on the vertex.
            LegacyWorldGraphics.glColor4ub((byte) 255, (byte) 0, (byte) 0, (byte) 128);
            LegacyWorldGraphics.glEnable(3042);
            LegacyWorldGraphics.glBlendFunc(770, 1);
            // The colour, enable and blend calls come before glBegin, and the primitive's state
            // carries the blend factors 770 and 1.
            LegacyWorldGraphics.glBegin(7);
            LegacyWorldGraphics.glTexCoord2f(0.25f, 0.5f);
            LegacyWorldGraphics.glVertex3f(1, 0, 0);
            LegacyWorldGraphics.glEnd();
            LegacyRenderBridge.pop();
            // After glDisable(3553) the next primitive is captured with an empty texture.
            LegacyWorldGraphics.glDisable(3553);
            LegacyWorldGraphics.glBegin(1);
            LegacyWorldGraphics.glVertex2f(0, 0);
            LegacyWorldGraphics.glEnd();
            // The text keeps the current matrix with its own x and y folded in: 10 plus 1 and 0
            // plus 2 give translate(11, 2, 0).
            LegacyWorldGraphics.text("hi", 1, 2, 7, true);

            // takePrimitives hands over the captured list and empties the frame, as the later
            // primitives() check confirms.
            List<LegacyVertexStream.Primitive> captured = frame.takePrimitives();
            assertEquals(2, captured.size());
            LegacyVertexStream.Primitive quad = captured.get(0);
            assertEquals("minecraft:textures/atlas/blocks.png", quad.texture());
            LegacyVertexStream.Vertex turned = quad.vertices().get(0);
            assertEquals(10, turned.x(), 1e-5);
            assertEquals(1, turned.y(), 1e-5);
            assertEquals(0x80FF0000, turned.argb());
            assertEquals(0.25f, turned.u());
            assertEquals(new LegacyVertexStream.RenderState(true, 770, 1, true, true, true, 1), quad.state());
            assertEquals("", captured.get(1).texture());
            assertEquals(10, captured.get(1).vertices().get(0).x(), 1e-5);
            assertTrue(frame.primitives().isEmpty());
            assertEquals(new LegacyWorldGraphics.Text("hi", new Matrix4f().translate(11, 2, 0), 7, true), frame.texts().get(0));
        }
        assertFalse(LegacyWorldGraphics.active());
    }

    @Test
    void clientArraysDrawOnlyTheFirstTextureUnit() {
        // Two interleaved vertices of 16 bytes each: floats x, 0.5 and 0.75 at offsets 0, 4 and 8,
        // then colour bytes 255, 0, 0, 255 at offset 12.
        ByteBuffer bytes = ByteBuffer.allocate(2 * 16).order(ByteOrder.nativeOrder());
        for (int index = 0; index < 2; index++) {
            bytes.putFloat(index * 16, index).putFloat(index * 16 + 4, 0.5f).putFloat(index * 16 + 8, 0.75f);
            bytes.put(index * 16 + 12, (byte) 255).put(index * 16 + 13, (byte) 0).put(index * 16 + 14, (byte) 0).put(index * 16 + 15, (byte) 255);
        }
        try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
            FloatBuffer floats = bytes.asFloatBuffer();
            LegacyWorldGraphics.glVertexPointer(2, 16, floats);
            // Texture coordinates start one float in, at 0.5 and 0.75, and colours start at byte
            // 12, both with the same stride.
            LegacyWorldGraphics.glTexCoordPointer(2, 16, (FloatBuffer) floats.duplicate().position(1));
            LegacyWorldGraphics.glColorPointer(4, true, 16, (ByteBuffer) bytes.duplicate().position(12));
            // The short texture-coordinate pointer and its enabled state are set while unit 33985
            // is active, and they must not feed the draws.
            LegacyWorldGraphics.clientActiveTexture(33985);
            LegacyWorldGraphics.glTexCoordPointer(2, 4, ShortBuffer.allocate(8));
            LegacyWorldGraphics.glEnableClientState(32888);
            LegacyWorldGraphics.clientActiveTexture(33984);
            LegacyWorldGraphics.glEnableClientState(32884);
            LegacyWorldGraphics.glEnableClientState(32886);
            // With only 32884 and 32886 enabled under 33984, this draw gets u 0, vertex 1 gets x 1
            // from byte 16, and the colour bytes give ARGB 0xFFFF0000.
            LegacyWorldGraphics.glDrawArrays(1, 0, 2);
            // Enabling 32888 under 33984 makes the float coordinates count, so the second draw
            // reads v 0.75.
            LegacyWorldGraphics.glEnableClientState(32888);
            LegacyWorldGraphics.glDrawArrays(1, 0, 2);
            List<LegacyVertexStream.Primitive> captured = frame.primitives();
            assertEquals(0f, captured.get(0).vertices().get(1).u());
            assertEquals(1f, captured.get(0).vertices().get(1).x());
            assertEquals(0xFFFF0000, captured.get(0).vertices().get(1).argb());
            assertEquals(0.75f, captured.get(1).vertices().get(1).v());
        }
    }

    @Test
    void unbalancedOrNestedCapturesFail() {
        // Left open so that a nested begin can be shown to be refused while it is active.
        LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin();
        assertThrows(IllegalStateException.class, LegacyWorldGraphics::begin);
        LegacyRenderBridge.push();
        // Closing with an unpopped matrix throws, yet the capture still ends, as active() shows,
        // and the frame can no longer be read.
        assertThrows(IllegalStateException.class, frame::close);
        assertFalse(LegacyWorldGraphics.active());
        assertThrows(IllegalStateException.class, frame::primitives);
        try (LegacyWorldGraphics.Frame other = LegacyWorldGraphics.begin()) {
            // In a fresh frame, a pop without a push and a glEnd without a glBegin both throw.
            assertThrows(IllegalStateException.class, LegacyRenderBridge::pop);
            assertThrows(IllegalStateException.class, LegacyWorldGraphics::glEnd);
        }
    }

    @Test
    void displayListsReplayTheirRecordedCalls() {
        // generate reserves two consecutive list ids starting at first.
        int first = LegacyDisplayLists.generate(Gl.class, 2);
        LegacyDisplayLists.begin(Gl.class, first, 4864);
        // Stored in list first rather than passed on to world graphics.
        Gl.glVertex3f(1, 2, 3);
        LegacyDisplayLists.end(Gl.class);
        LegacyDisplayLists.begin(Gl.class, first + 1, 4865);
        // List first + 1 holds a call to list first, so replaying it replays the nested list.
        LegacyDisplayLists.call(Gl.class, first);
        LegacyDisplayLists.end(Gl.class);
        assertTrue(LegacyDisplayLists.exists(Gl.class, first + 1));
        try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
            LegacyWorldGraphics.glBegin(0);
            // Replaying the nested list gives (1, 2, 3). After translate(0, 10, 0), replaying
            // first directly gives y 12, so replays use the matrix current at call time.
            LegacyDisplayLists.call(Gl.class, first + 1);
            LegacyRenderBridge.translate(0, 10, 0);
            LegacyDisplayLists.call(Gl.class, first);
            LegacyWorldGraphics.glEnd();
            List<LegacyVertexStream.Vertex> vertices = frame.primitives().get(0).vertices();
            assertEquals(2, vertices.size());
            assertEquals(12, vertices.get(1).y(), 1e-5);
        }
        // Deleting two lists from first removes both ids.
        LegacyDisplayLists.delete(Gl.class, first, 2);
        assertFalse(LegacyDisplayLists.exists(Gl.class, first));
    }

    @Test
    void screenCapturesShareTheMatrixWithTheirMeshes() {
        // A 320 by 240 screen frame; its meshes and rectangles go through the same matrix stack as
        // world captures.
        try (LegacyGuiGraphics.Frame screen = LegacyGuiGraphics.begin(320, 240, 0, 0, Set.of())) {
            LegacyRenderBridge.translate(5, 5, 0);
            // Scale, then translation, maps (1, 1) to 2 + 5 = 7 on each axis.
            LegacyRenderBridge.scale(2, 2, 1);
            LegacyWorldGraphics.glBegin(1);
            LegacyWorldGraphics.glVertex2f(1, 1);
            LegacyWorldGraphics.glEnd();
            LegacyGuiGraphics.researchClip(true);
            // The rectangle's corners go through the same matrix: (1, 1) becomes (7, 7) and (2, 2)
            // becomes (9, 9).
            LegacyGuiGraphics.rect(1, 1, 2, 2, -1);
            assertEquals(1, LegacyRenderBridge.integer(2979));
            // Commands keep call order: the mesh from glEnd, then the clip change, then the
            // rectangle.
            List<LegacyGuiGraphics.Command> commands = screen.commands();
            LegacyVertexStream.Vertex drawn = assertInstanceOf(LegacyGuiGraphics.Mesh.class, commands.get(0)).primitives().get(0).vertices().get(0);
            assertEquals(7, drawn.x(), 1e-5);
            assertEquals(new LegacyGuiGraphics.ResearchClip(true), commands.get(1));
            assertEquals(new LegacyGuiGraphics.Rect(7, 7, 9, 9, -1, -1), commands.get(2));
        }
    }

    @Test
    void screenCapturesRecordDepthTestChangesAndTheirRestoreOnPop() {
        try (LegacyGuiGraphics.Frame screen = LegacyGuiGraphics.begin(320, 240, 0, 0, Set.of())) {
            // Popping the attribute group after disabling 2929 adds a second DepthTest command
            // that restores the earlier true value.
            LegacyWorldGraphics.glPushAttrib(8192);
            LegacyWorldGraphics.glDisable(2929);
            LegacyWorldGraphics.glPopAttrib();
            assertEquals(List.of(new LegacyGuiGraphics.DepthTest(false), new LegacyGuiGraphics.DepthTest(true)), screen.commands());
        }
    }

    @Test
    void atlasFacesResolveToTheirIconsWithOutwardSideNormals() {
        LegacyVertexStream.RenderState state = LegacyVertexStream.RenderState.DEFAULT;
        // A face towards +z whose normals were given as -z, over the icon's atlas cell.
        var face = new LegacyVertexStream.Primitive(7, "minecraft:textures/atlas/blocks.png", List.of(
                vertex(0, 0, 0, 0.5f, 0.5f, 0, -1), vertex(1, 0, 0, 1, 0.5f, 0, -1),
                vertex(1, 1, 0, 1, 1, 0, -1), vertex(0, 1, 0, 0.5f, 1, 0, -1)), state);
        // The same vertices on a texture outside the block atlas; the resolver returns this
        // primitive unchanged.
        var file = new LegacyVertexStream.Primitive(7, "mymod:textures/models/x.png", face.vertices(), state);
        List<LegacyVertexStream.Primitive> resolved = LegacyIconResolver.resolve(List.of(face, file),
                Map.of("mymod:stone", new float[] {0.5f, 0.5f, 1, 1}));
        assertEquals("mymod:stone", resolved.get(0).texture());
        assertEquals(0, resolved.get(0).vertices().get(0).u());
        assertEquals(file, resolved.get(1));
        // The corners run counter-clockwise seen from +z, so the given -z normal flips to nz 1.
        LegacyVertexStream.Vertex corrected = LegacyVertexStream.correctSwappedSideNormals(resolved).get(0).vertices().get(0);
        assertEquals(1, corrected.nz());
        // A normal along y is not a side normal, so the first vertex keeps ny -1.
        var top = new LegacyVertexStream.Primitive(7, "", List.of(
                new LegacyVertexStream.Vertex(0, 0, 0, 0, 0, 0, -1, 0, -1), vertex(1, 0, 0, 0, 0, 0, 0),
                vertex(1, 1, 0, 0, 0, 0, 0), vertex(0, 1, 0, 0, 0, 0, 0)), state);
        assertEquals(-1, LegacyVertexStream.correctSwappedSideNormals(List.of(top)).get(0).vertices().get(0).ny());
    }
}
