// Stand-in for Mojang's DefaultVertexFormat: the vertex formats the mod draws with.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat f_85812_ = new VertexFormat(List.of("position", "color", "uv0", "uv2", "normal"));
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("position", "color"));
    public static final VertexFormat f_85820_ = new VertexFormat(List.of("position", "color", "uv0", "uv2"));
    public static final VertexFormat f_85819_ = new VertexFormat(List.of("position", "uv0", "color"));
}
