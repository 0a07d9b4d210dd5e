package com.lordabex.libraries;

public final class R
{
    private R() {}
}
