package com.selmetra.cubasisle3;

import androidx.core.content.FileProvider;

/**
 * @brief 
 * 
 * File provider implementation for sharing data.
 * 
 */
public class GenericFileProvider extends FileProvider {}
