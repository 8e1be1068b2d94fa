package com.ca.x1146.communication;

parcelable Measure;
